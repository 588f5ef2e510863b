/*
 * Network helpers for probing the device's connection and measuring round trips to remote hosts.
 * getNetworkState and getNetworkProtocol classify the current link and its address families; the
 * sendUDPClient overloads and sendTCPClient send a payload a set number of times and report
 * per-round timings as strings. UDP sockets come from getUDPSocket, which keeps connected sockets
 * in a shared static map when caching is asked for. Payloads that start with "*#9527#" are turned
 * into raw bytes by generateBytesFromString. The address helpers list local IPv4 addresses from
 * the interfaces or from Wi-Fi info.
 */
package com.belmeno.tgpatask.transceivertool.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import com.belmeno.tgpatask.TransceiverManager;
import com.belmeno.tgpatask.transceivertool.constant.ConfigConsts;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NetUtil {

    /**
     * Labels returned by getNetworkState; callers compare against these exact strings.
     */
    private static final String NETWORN_NONE = "NONE";
    private static final String NETWORN_WIFI = "WIFI";
    private static final String NETWORN_MOBILE = "MOBILE";
    private static final String NETWORN_ETHERNET = "ETHERNET";
    private static final String NETWORN_2G = "2G";
    private static final String NETWORN_3G = "3G";
    private static final String NETWORN_4G = "4G";
    private static final String NETWORN_5G = "5G";

    /**
     * Labels returned by getNetworkProtocol, chosen from which probes succeeded.
     */
    private static final String INETNONE = "NONE";
    private static final String INET4 = "INET4";
    private static final String INET6 = "INET6";
    private static final String INET46 = "INET46";

    /**
     * Subtype value that the switch in getNetworkState maps to the 5G label.
     */
    private static final int NETWORK_TYPE_NR = 20;
    /**
     * Connected UDP sockets shared by all threads, keyed
     * "localHost:localPort:remoteHost:remotePort"; getUDPSocket empties it on every cache miss, so
     * after a miss it holds at most the one new socket.
     */
    private static ConcurrentHashMap<String, DatagramSocket> sSocketMap = new ConcurrentHashMap<>();

    private static HashSet<String> brandList = new HashSet<String>()
    {
        {
            add("huawei");
            add("honor");
        }
    };

    /**
     * Returns NONE for a null context, no ConnectivityManager, no usable active network, any
     * exception, or a mobile network that is neither connected nor connecting.
     */
    public static String getNetworkState(Context context) {

        if (context == null) {
            return NETWORN_NONE;
        }

        try {
            ConnectivityManager connectivity = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            if (null == connectivity) {
                return NETWORN_NONE;
            }
            NetworkInfo activeNetInfo = connectivity.getActiveNetworkInfo();
            if (null == activeNetInfo || !activeNetInfo.isAvailable()) {
                return NETWORN_NONE;
            }

            // The checks run in a fixed order (Wi-Fi, then Ethernet, then 5G, then mobile), so a
            // device on both Wi-Fi and cellular reports WIFI; CONNECTING counts the same as
            // CONNECTED.
            NetworkInfo info = connectivity.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (info != null) {
                NetworkInfo.State state = info.getState();
                if (state != null && (state == NetworkInfo.State.CONNECTED || state == NetworkInfo.State.CONNECTING)) {
                    return NETWORN_WIFI;
                }
            }

            info = connectivity.getNetworkInfo(ConnectivityManager.TYPE_ETHERNET);
            if (info != null) {
                NetworkInfo.State state = info.getState();
                if (state != null && (state == NetworkInfo.State.CONNECTED || state == NetworkInfo.State.CONNECTING)) {
                    return NETWORN_ETHERNET;
                }
            }

            if(is5GConnected()) {
                return NETWORN_5G;
            }

            info = connectivity.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if (info != null) {
                NetworkInfo.State state = info.getState();
                String subtypeName = info.getSubtypeName();
                if (state != null && (state == NetworkInfo.State.CONNECTED || state == NetworkInfo.State.CONNECTING)) {
                    // The generation comes from the active network's subtype, not from the mobile
                    // NetworkInfo fetched above; only the subtype name is taken from the mobile
                    // info.
                    switch (activeNetInfo.getSubtype()) {
                        case NETWORK_TYPE_NR:
                            return NETWORN_5G;
                        case TelephonyManager.NETWORK_TYPE_LTE:
                            return NETWORN_4G;
                        case TelephonyManager.NETWORK_TYPE_CDMA:
                        case TelephonyManager.NETWORK_TYPE_EDGE:
                        case TelephonyManager.NETWORK_TYPE_GPRS:
                        case TelephonyManager.NETWORK_TYPE_IDEN:
                        case TelephonyManager.NETWORK_TYPE_1xRTT:
                            return NETWORN_2G;
                        case TelephonyManager.NETWORK_TYPE_EHRPD:
                        case TelephonyManager.NETWORK_TYPE_EVDO_0:
                        case TelephonyManager.NETWORK_TYPE_EVDO_A:
                        case TelephonyManager.NETWORK_TYPE_EVDO_B:
                        case TelephonyManager.NETWORK_TYPE_HSDPA:
                        case TelephonyManager.NETWORK_TYPE_HSPA:
                        case TelephonyManager.NETWORK_TYPE_HSPAP:
                        case TelephonyManager.NETWORK_TYPE_HSUPA:
                        case TelephonyManager.NETWORK_TYPE_UMTS:
                            return NETWORN_3G;

                        // Unlisted subtypes fall back to the subtype name, e.g. "wcdma" in any
                        // case gives 3G, while an unknown name gives the generic MOBILE label.
                        default:
                            if ("TD-SCDMA".equalsIgnoreCase(subtypeName) ||
                                    "WCDMA".equalsIgnoreCase(subtypeName) ||
                                    "CDMA2000".equalsIgnoreCase(subtypeName)) {
                                return NETWORN_3G;
                            } else {
                                return NETWORN_MOBILE;
                            }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return NETWORN_NONE;
    }

    static boolean is5GConnected() {
        if(TransceiverManager.getInstance().getAppContext() == null) {
            LogUtil.i("TGPA", "context is null");
        }
        return false;
    }

    /**
     * Adds 1 when the IPv4 probe connects and 10 when the IPv6 probe connects, so the sum
     * identifies the combination without separate flags.
     */
    public static String getNetworkProtocol() {

        int result = 0;

        DatagramSocket datagramSocket = null;

        //dns ipv4
        try {
            datagramSocket = new DatagramSocket();
            // A UDP connect sends no packet; it only fixes the remote address, so success shows
            // that the device could reach that address family locally.
            datagramSocket.connect(new InetSocketAddress(ConfigConsts.PROBE_HOST_V4, ConfigConsts.PROBE_UDP_PORT));
            if (datagramSocket.isConnected()) {
                result += 1;
            }
        } catch (Exception e) {
            LogUtil.e("TGPA", e.toString());
        } finally {

            if (datagramSocket != null) {
                datagramSocket.close();
            }
        }

        //dns ipv6
        try {
            datagramSocket = new DatagramSocket();
            datagramSocket.connect(new InetSocketAddress(ConfigConsts.PROBE_HOST_V6, ConfigConsts.PROBE_UDP_PORT));
            if (datagramSocket.isConnected()) {
                result += 10;
                // The local address prints like "/2001:db8::1:54321"; dropping "/" and the text
                // after the last ':' leaves "2001:db8::1", which is stored as the manager's IPv6
                // address.
                String ipv6str = datagramSocket.getLocalSocketAddress().toString().replace("/", "");
                if (ipv6str.lastIndexOf(":") > 0) {
                    ipv6str = ipv6str.substring(0, ipv6str.lastIndexOf(":"));
                }
                TransceiverManager.getInstance().localIp6 = ipv6str;
            }
        } catch (Exception e) {
            LogUtil.e("TGPA", e.toString());
        } finally {

            if (datagramSocket != null) {
                datagramSocket.close();
            }
        }

        // Example: only the IPv4 probe succeeds, result is 1, INET4; both succeed, 1 + 10 = 11,
        // INET46; neither, 0 falls through to NONE.
        switch (result) {
            case 1:
                return INET4;
            case 10:
                return INET6;
            case 11:
                return INET46;
        }

        return INETNONE;
    }

    /**
     * Resolves through the system resolver and returns every address as text; on a failed lookup
     * the list is empty rather than null.
     */
    public static ArrayList<String> getIPByLocalDns(String url) {
        ArrayList<String> result = new ArrayList<>();

        try {
            InetAddress[] inetAddress = InetAddress.getAllByName(url);
            for (InetAddress address : inetAddress) {
                result.add(address.getHostAddress());
            }
        } catch (Exception e) {
            LogUtil.e("TGPA", e.toString());
        }
        return result;
    }

    /**
     * Output format: a leading "0", then each packet entry of the timed run prefixed with "0;",
     * as BoceTask reads them; the response line is left out. For example, ["12","ip/port:ok"]
     * becomes ["0","0;12"]. A 1500 ms timeout is used.
     */
    public static ArrayList<String> sendUDPClient(String host, int port, int localPort, int times, String data) {
        ArrayList<String> results = new ArrayList<>();
        results.add("0");
        ArrayList<String> sendUDPEachResults = sendUDPClient(host, port, localPort, times, data, 1500);
        for (String each : sendUDPEachResults) {
            if (!each.startsWith("ip/port:")) {
                results.add(String.format("0;%s", each));
            }
        }
        return results;
    }

    /**
     * Passes a null local host, which leaves caching off, so every call opens a fresh socket and
     * closes it afterwards.
     */
    public static ArrayList<String> sendUDPClient(String host, int port, int localPort, int times, String data, int timeoutMillseconds) {
        return sendUDPClient(host, port, null, localPort, times, data, timeoutMillseconds);
    }

    /**
     * Result holds one elapsed-millisecond entry per completed round, then "ip/port:" plus the
     * last reply; on the first failure it appends "-1" and stops, keeping the timings already
     * collected.
     */
    public static ArrayList<String> sendUDPClient(String ip, int port, String localHost, int localPort, int times, String data, int timeoutMillseconds) {

        ArrayList<String> results = new ArrayList<>();

        byte[] byteData = data.getBytes();

        // After the seven-character prefix the rest is read as hex, e.g. "*#9527#0aff" sends the
        // two bytes 0x0A and 0xFF instead of the text.
        if (data.startsWith("*#9527#") && data.length() > 7) {
            byteData = NetUtil.generateBytesFromString(data.substring(7));
        }

        // A bad hex string only logs here; sending still goes on with a zero-length datagram.
        if (byteData.length == 0) {
            LogUtil.e("TGPA", "contentBytes generate error");
        }

        DatagramPacket sendPacket = new DatagramPacket(byteData, byteData.length);
        byte[] receiveByteBuffer = new byte[1024];
        DatagramPacket receivePacket = new DatagramPacket(receiveByteBuffer, receiveByteBuffer.length);

        boolean isCache = false;
        DatagramSocket datagramSocket = null;

        // A socket is cached and left open only when a non-empty local host is given.
        if (localHost != null && (!localHost.isEmpty())) {
            isCache = true;
        }

        try {

            datagramSocket = getUDPSocket(localHost, localPort, ip, port, timeoutMillseconds, isCache);

            String responseString = "";
            // The clock starts after send returns, so each entry measures the wait for the reply;
            // a reply longer than the 1024-byte buffer is cut to fit.
            for (int i = 0; i < times; i++) {
                datagramSocket.send(sendPacket);
                long sendStart = System.currentTimeMillis();
                datagramSocket.receive(receivePacket);
                responseString = new String(receivePacket.getData(), 0, receivePacket.getLength());
                results.add(String.valueOf(System.currentTimeMillis() - sendStart));
            }
            // Only the reply from the final round is kept; earlier replies are overwritten.
            results.add("ip/port:" + responseString);
        } catch (SocketTimeoutException e) {

            // A timeout, an I/O error, or a null socket from getUDPSocket (which surfaces as an
            // exception at send) each add the same "-1" marker.
            results.add("-1");
            LogUtil.e("TGPA", "send/receive ERROR:" + e.toString());
        } catch (IOException e) {

            results.add("-1");
            LogUtil.e("TGPA", "send/receive ERROR:" + e.toString());
        } catch (Exception e) {

            results.add("-1");
            LogUtil.e("TGPA", "send/receive ERROR:" + e.toString());
        } finally {

            // Cached sockets stay open for the next caller, so they are closed only when caching
            // is off.
            if (!isCache && datagramSocket != null) {
                try {
                    datagramSocket.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

        }

        return results;
    }

    /**
     * Returns the cached socket only when caching is on and the stored socket is still connected;
     * otherwise it opens a new connected socket, or returns null if opening or connecting fails.
     */
    public static DatagramSocket getUDPSocket(String localHost, int localPort, String remoteHost, int remotePort, int timeoutMilliseconds, boolean isCache) {
        String key = String.format(Locale.ENGLISH, "%s:%d:%s:%d", localHost, localPort, remoteHost, remotePort);
        DatagramSocket socket = sSocketMap.get(key);
        if (isCache && socket != null && socket.isConnected()) {
            LogUtil.d("TGPA", "[getUDPSocket]: Use Cache Socket: " + socket + " by key: " + key);
            return socket;
        } else {
            // Every cached socket is removed and closed on a miss, including those for other keys,
            // so a switch to a new target releases the old one.
            for (String otherKey : ((AbstractMap<String, DatagramSocket>) sSocketMap).keySet()) {
                DatagramSocket otherSocket = sSocketMap.remove(otherKey);
                if (otherSocket != null) {
                    try {
                        otherSocket.close();
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }
                }
            }

            InetSocketAddress socketAddress = new InetSocketAddress(remoteHost, remotePort);
            DatagramSocket connectedSocket = null;
            DatagramSocket datagramSocket = null;
            try {
                datagramSocket = new DatagramSocket();
                // Timeouts from 11 to 2999 ms are used as given; anything else, e.g. 10 or 5000,
                // becomes 1500 ms.
                if (timeoutMilliseconds > 10 && timeoutMilliseconds < 3000) {
                    datagramSocket.setSoTimeout(timeoutMilliseconds);
                } else {
                    datagramSocket.setSoTimeout(1500);
                }
                boolean isConnected = datagramSocket.isConnected();
                if (!isConnected) {
                    datagramSocket.connect(socketAddress);
                }

                connectedSocket = datagramSocket;
            } catch (Exception e) {
                LogUtil.e("TGPA", "send/receive ERROR:" + e.toString());
                if (datagramSocket != null) {
                    try {
                        datagramSocket.close();
                    } catch (Exception e2) {
                        e2.printStackTrace();
                    }
                }
            }

            // Stored only after a successful connect, so a failed attempt leaves the map empty.
            if (isCache && connectedSocket != null && connectedSocket.isConnected()) {
                LogUtil.d("TGPA", "[getUDPSocket]: add Cache Socket: " + socket + " for key: " + key);
                sSocketMap.put(key, connectedSocket);
            }
            return connectedSocket;
        }
    }

    /**
     * First entry is the connect time in ms, or a single "-1" if connecting fails, in which case
     * the method returns at once; each round then adds "write;read" times in ms.
     */
    public static ArrayList<String> sendTCPClient(String ip, int port, int times, String data) {

        ArrayList<String> results = new ArrayList<>();
        InputStream inputStream = null;
        OutputStream outputStream = null;
        Socket tcpSocket = null;

        try {

            long hostStart = System.currentTimeMillis();
            tcpSocket = new Socket();

            tcpSocket.setSoTimeout(1500);
            InetSocketAddress localSocketAddress = new InetSocketAddress(ip, port);

            if (!tcpSocket.isConnected()) {
                tcpSocket.connect(localSocketAddress, 1500);
            }

            // Connect and every read share a 1500 ms limit, so a silent server makes each round
            // fail after about 1.5 s.
            results.add(String.valueOf(System.currentTimeMillis() - hostStart));
        } catch (Exception e) {

            LogUtil.e("TGPA", "connect ERROR:" + e.toString());
            if (tcpSocket != null) {
                try {
                    tcpSocket.close();
                } catch (IOException e2) {
                    e2.printStackTrace();
                }
            }
            results.add("-1");
            return results;
        }

        byte[] byteData = data.getBytes();

        if (data.startsWith("*#9527#") && data.length() > 7) {
            byteData = NetUtil.generateBytesFromString(data.substring(7));
        }

        if (byteData.length == 0) {
            LogUtil.e("TGPA", "contentBytes generate error");
        }

        // Unlike the UDP path, a failed round does not stop the loop; the same socket is used for
        // all rounds.
        for (int i = 0; i < times; i++) {

            try {

                long sendStart = System.currentTimeMillis();
                outputStream = tcpSocket.getOutputStream();
                outputStream.write(byteData);

                long receiveStart = System.currentTimeMillis();

                byte[] receiveByteBuffer = new byte[1024];
                inputStream = tcpSocket.getInputStream();
                inputStream.read(receiveByteBuffer);

                long end = System.currentTimeMillis();

                // Example: a write taking 1 ms and a reply arriving 23 ms later gives "1;23"; only
                // the first read is timed, however many bytes it returns.
                results.add(String.format(Locale.ENGLISH, "%d;%d", receiveStart - sendStart, end - receiveStart));

            } catch (Exception e) {
                // "0;-1" keeps the same two-field shape as a good round so callers can parse every
                // entry alike.
                results.add("0;-1");
                LogUtil.e("TGPA", "send/receive ERROR:" + e.toString());
            }

        }

        // Streams and socket are closed once after all rounds; an error while closing is only
        // printed.
        try {

            if (inputStream != null) {
                inputStream.close();
            }

            if (outputStream != null) {
                outputStream.close();
            }
            tcpSocket.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return results;
    }

    /**
     * Reads the string as pairs of hex digits, upper or lower case; an odd length, fewer than two
     * characters, or any non-hex character yields an empty array, e.g. "0aFF" gives {0x0A, (byte)
     * 0xFF} and "abc" gives {}.
     */
    public static byte[] generateBytesFromString(String data) {
        byte[] byteData;
        if (data.length() < 2 || (data.length() % 2 == 1)) {
            byteData = new byte[]{};
        } else {
            try {
                ByteBuffer byteBuffer = ByteBuffer.allocate(data.length() / 2);

                for (int i = 0; i < data.length(); i++) {
                    // The ++i inside the loop body together with the loop's own i++ moves two
                    // characters per byte.
                    byteBuffer.put((byte) Integer.parseInt("" + data.charAt(i) + data.charAt(++i), 16));
                }
                byteData = byteBuffer.array();

            } catch (Exception e) {
                e.printStackTrace();
                byteData = new byte[]{};
            }
        }

        return byteData;
    }

    public static boolean isIPv4(String address) {
        // 定义ipv4的正则表达式
        String regex = "([1-9]|[1-9]\\d|1\\d{2}|2[0-4]\\d|25[0-5])(\\.(\\d|[1-9]\\d|1\\d{2}|2[0-4]\\d|25[0-5])){3}";
        if (address.length() < 7 || address.length() > 15 || "".equals(address)) {
            return false;
        }
        Pattern pat = Pattern.compile(regex);
        Matcher mat = pat.matcher(address);
        return mat.matches();
    }

    /**
     * Returns the first non-loopback IPv4 address in interface order whose text does not start
     * with "127" or "192", or "" when none is found or listing fails.
     */
    public static String getInnerIPAddress() {
        try {
            if (NetworkInterface.getNetworkInterfaces() == null) {
                return "";
            }
            final Enumeration<NetworkInterface> networkInterfaceEnumeration = NetworkInterface.getNetworkInterfaces();
            while (networkInterfaceEnumeration.hasMoreElements()) {
                final NetworkInterface networkInterface = networkInterfaceEnumeration.nextElement();
                final Enumeration<InetAddress> enumerationIpAddress = networkInterface.getInetAddresses();
                while (enumerationIpAddress.hasMoreElements()) {
                    final InetAddress inetAddress = enumerationIpAddress.nextElement();
                    if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address) {
                        final String ipaddress = inetAddress.getHostAddress();
                        // The filter is a plain text prefix, so any address beginning "192" is
                        // skipped, not only the 192.168 range.
                        if (ipaddress != null && !ipaddress.startsWith("127") && !ipaddress.startsWith("192")) {
                            return ipaddress;
                        }
                    }
                }
            }
        } catch (SocketException ex) {
            ex.printStackTrace();
        }

        return "";
    }

    /**
     * Converts the text from getIPV4Address into an InetAddress; a conversion that throws gives
     * null.
     */
    public static InetAddress getIPV4NetAddress(Context context) {
        String hostAddress = getIPV4Address(context);
        InetAddress netInetAddress;
        try {
            netInetAddress = InetAddress.getByName(hostAddress);
        } catch (Exception e) {
            return null;
        }
        return netInetAddress;
    }

    /**
     * Returns null when there is no connected active network or its type is neither mobile nor
     * Wi-Fi.
     */
    public static String getIPV4Address(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return null;
        }
        // On mobile the first non-loopback IPv4 address of any interface is taken, which may
        // belong to an interface other than the cellular one.
        if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
            try {
                for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
                     en.hasMoreElements(); ) {
                    NetworkInterface intf = en.nextElement();
                    for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                        InetAddress inetAddress = enumIpAddr.nextElement();
                        if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address) {
                            //返回手机当前网络 IP 地址
                            return inetAddress.getHostAddress();
                        }
                    }
                }
            } catch (SocketException e) {
                e.printStackTrace();
            }
        } else if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            // WifiInfo gives the address as an int with the first octet in the low byte, hence the
            // conversion below.
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            int ipAddress = wifiInfo.getIpAddress();
            String ip = intIP2StringIP(ipAddress);
            return ip;
        }
        return null;
    }

    static String intIP2StringIP(int ip) {
        return (ip & 0xFF) + "." +
                ((ip >> 8) & 0xFF) + "." +
                ((ip >> 16) & 0xFF) + "." +
                (ip >> 24 & 0xFF);
    }

}
