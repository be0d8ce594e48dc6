/*
 * Streams GPS fixes as newline-terminated JSON records to any number of TCP clients and reports
 * fix and connection status to a GUI handler. CreateSocket registers for GPS updates, sends the
 * last known position, starts SocketServerThread to accept clients on port 8080 or a later port,
 * and schedules update_socket, which then repeats every 10 s. The location callbacks and
 * update_socket build JSON and post it to the static handler. The handler writes each record to
 * every entry of arr_line_socket, drops a client after three failed writes and tears everything
 * down on a stop message. arr_line_socket is the shared lock for all list access; sendStopSignal
 * ends the cycle and update_socket_line drops one client.
 */
package gps.in_dash.com;

import android.annotation.TargetApi;
import android.app.NotificationManager;
import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tells lint the class targets API 17 so calls like getElapsedRealtimeNanos pass; the SDK_INT
 * checks below still keep them off older devices at runtime.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
public class MainSocket implements LocationListener {
    public static final String LOG_TAG = "MainSocket";

    /**
     * Shared by CreateSocket and endGPS; endGPS sets it back to null, so a second endGPS fails
     * inside its try and is only logged.
     */
    public static LocationManager locationManager = null;
    /**
     * Set to true only by the handler when it processes a stop message. The accept thread reads it
     * to tell a deliberate close from a bind or accept failure, and update_socket stops
     * rescheduling itself while it is true. CreateSocket clears it before starting a new server.
     */
    public static boolean bool_socket_closed = false;
    /**
     * Counts accepted connections across all server threads; read only for log output.
     */
    public static int int_nr_accepted_thread = 0;

    // handle_arr_devices is used to update devices list on gui devices tab
    public static Handler handle_arr_devices = null;

    /**
     * Static so the static handler can close it on stop, which makes the blocking accept() throw
     * and ends SocketServerThread.
     */
    static ServerSocket serverSocket;

    public final String GPS_PROVIDER = LocationManager.GPS_PROVIDER;
    /**
     * Starting port. SocketServerThread adds one after each IOException while not closed, so
     * getServerSocketAddress reports the port actually in use, e.g. 8081 when 8080 was taken.
     */
    public int SocketServerPORT = 8080;
    private NotificationManager myNotificationManager = null;
    /**
     * Fixed id, so each displayNotification replaces the previous notification and
     * clearNotification cancels it.
     */
    public int notificationId = 2222;
    /**
     * Address of the client that update_socket_line asks the handler to drop; set through
     * set_device_ip.
     */
    public String str_device_ip = "";
    public Context this_context = null;
    public  int int_nr_not_reached = 0;

    /**
     * Last position sent to the GUI by update_socket and the provider callbacks; global_speed is
     * in km/h.
     */
    public double global_Latitude=0;
    public double global_Longitude=0;
    public int global_speed=0;

    /**
     * Wall-clock milliseconds of the last fix forwarded by onLocationChanged; 0 until then, so
     * update_socket treats the fix as stale from the start.
     */
    public long long_position_available_time=0;

    /**
     * Tracks whether the GPS provider is on; chooses between the waiting-for-fix and turned-off
     * status texts.
     */
    public static boolean bool_gps_enabled=false;

    /**
     * Every access, from the accept thread and from the handler, synchronizes on this list. An
     * entry is added with null streams before its socket is known and is filled in by
     * SocketServerReplyThread.
     */
    public static List<line_socket_class> arr_line_socket=new ArrayList<line_socket_class>();

    // stores one connected socket line
    public static  class line_socket_class{
        public OutputStream outputStream=null;
        public PrintStream printStream=null;
        public Thread socketServerReplyThread=null;
        public String str_client_address="";
        public Socket socket=null;
        /**
         * Cumulative count of failed writes. The handler drops the line when it reaches 3, and a
         * successful write never resets it.
         */
        public int int_nr_error=0;

        public line_socket_class(OutputStream outputStream,
                          PrintStream printStream,
                          String str_client_address,
                          Thread socketServerReplyThread,
                          int int_nr_error,
                          Socket socket){
            this.outputStream=outputStream;
            this.printStream=printStream;
            this.str_client_address=str_client_address;
            this.socketServerReplyThread=socketServerReplyThread;
            this.int_nr_error=int_nr_error;
            this.socket=socket;
        }
    }

    /**
     * Stores the GUI handler into the static field, so the most recently constructed instance
     * decides where status messages go for all instances.
     */
    public MainSocket(Context context, NotificationManager myNotificationManager, Handler handle_arr_devices){
        this.this_context=context;
        this.myNotificationManager=myNotificationManager;
        this.handle_arr_devices=handle_arr_devices;
    }

    /**
     * Central dispatcher for socket output. Every JSON record, stop request and single-line
     * removal is posted here, so writes to the client streams happen one message at a time in
     * posting order.
     */
    public static  Handler handler = new Handler()
    {
        public void handleMessage(Message msg)
        {
            Bundle b = msg.getData();
            // A single-line removal carries no GPS data, so it returns before the broadcast loop.
            if (b.getBoolean("STOP_SOCKET_LINE")) {
                remove_socketLine_from(b.getString("IP_DEVICE"));
                return;
            }
            String str_GPS_data = b.getString("GPS_DATA");
            boolean bool_STOP_GPS_AND_SOCKET = b.getBoolean("STOP_GPS_AND_SOCKET");

            // The lock keeps the accept thread from adding entries while the list is written and
            // pruned.
            synchronized (arr_line_socket) {
                int int_nr_socket_line=arr_line_socket.size();
                for (int int_line_number = 0; int_line_number < int_nr_socket_line; ++int_line_number) {
                    line_socket_class obj_tmp=arr_line_socket.get(int_line_number);

                    // Each record goes out as one line, so clients can split the stream on
                    // newline. This expects every entry to already have its streams set by
                    // SocketServerReplyThread.
                    obj_tmp.printStream.print(str_GPS_data);
                    obj_tmp.printStream.print("\n");
                    obj_tmp.printStream.flush();

                    boolean bool_socket_line_error=false;
                    // On stop, the record is flushed and the stream closed without an error check,
                    // since the whole list is cleared below.
                    if(bool_STOP_GPS_AND_SOCKET){
                        obj_tmp.printStream.close();
                    }else{
                        // checkError flushes and reports whether any write on this stream has
                        // failed so far. The flag stays set, so once a write fails every later
                        // broadcast counts another error.
                        bool_socket_line_error=obj_tmp.printStream.checkError();

                        if(bool_socket_line_error){
                            obj_tmp.int_nr_error=obj_tmp.int_nr_error+1;
                            Log.d(LOG_TAG,"REMOVE socket line from, FALSE ERROR: "+obj_tmp.int_nr_error+" "+obj_tmp.str_client_address);
                        }else{
                            Log.d(LOG_TAG,"REMOVE socket line from, IS OK!: "+obj_tmp.int_nr_error+" "+obj_tmp.str_client_address);
                        }
                        // Tolerates two failures: counts 1 and 2 keep the line, and the third
                        // failing broadcast removes it and resets the count to 0.
                        if(obj_tmp.int_nr_error<3){
                            bool_socket_line_error=false;
                        }else{
                            obj_tmp.int_nr_error=0;
                        }
                        arr_line_socket.set(int_line_number,obj_tmp);

                        Log.d(LOG_TAG,"Update socket line nr: "+int_line_number+ " Error: "+bool_socket_line_error);
                    }

                    // Removal closes the stream and tells the GUI this client address is no longer
                    // alive.
                    if(bool_socket_line_error){
                        obj_tmp.printStream.close();
                        arr_line_socket.remove(int_line_number);

                        Message message=handler.obtainMessage();
                        Bundle bb=new Bundle();
                        bb.putString("IP_DEVICE",obj_tmp.str_client_address);
                        bb.putBoolean("SOCKET_ALIVE", false);
                        message.setData(bb);
                        handle_arr_devices.sendMessage(message);

                        Log.d(LOG_TAG,"REMOVE socket line from: "+obj_tmp.str_client_address);
                        // the list shrank, stay on the same index
                        int_line_number--;
                        int_nr_socket_line--;
                    }
                }

                if (bool_STOP_GPS_AND_SOCKET) {
                    try {
                        // Set before close so the accept thread sees it when its pending accept()
                        // fails, and exits instead of retrying on another port.
                        bool_socket_closed = true;
                        arr_line_socket.clear();
                        serverSocket.close();
                    } catch (IOException e) {
                        Log.e(LOG_TAG, "Error: " + e.getMessage());
                    }
                }
            }
        }
    };
    /**
     * Binds one accepted socket to the placeholder entry added by SocketServerThread. It is
     * invoked through run() on the accept thread while the list lock is held, not started as a
     * separate thread.
     */
    private class SocketServerReplyThread extends Thread {
        private Socket hostThreadSocket;
        SocketServerReplyThread(Socket socket) {
            hostThreadSocket = socket;
        }
        @Override
        public void run() {

            OutputStream outputStream;
            String str_client_address="";
            InputStream inputStream;

            try {
                // The caller already holds this lock; Java monitors are reentrant, so entering it
                // again does not block.
                synchronized (arr_line_socket) {
                    outputStream = hostThreadSocket.getOutputStream();
                    str_client_address = hostThreadSocket.getInetAddress().getHostAddress();
                    inputStream = hostThreadSocket.getInputStream();
                    if (inputStream == null) {
                        Log.e(LOG_TAG, "Input STREAM IS NULL!");
                    }

                    // One PrintStream per client; the handler writes and closes through it.
                    PrintStream printStream = new PrintStream(outputStream);

                    int int_nr_socket_line=arr_line_socket.size();
                    for (int int_line_number = 0; int_line_number < int_nr_socket_line; ++int_line_number) {
                        line_socket_class obj_tmp=arr_line_socket.get(int_line_number);
                        // Fills every entry that still has no stream. Normally that is just the
                        // placeholder for this socket, because the accept thread holds the lock
                        // from adding it until this method returns.
                        if(obj_tmp.outputStream==null){
                            obj_tmp.outputStream=outputStream;
                            obj_tmp.printStream=printStream;
                            obj_tmp.str_client_address=str_client_address;
                            obj_tmp.socket=hostThreadSocket;

                            arr_line_socket.set(int_line_number,obj_tmp);

                            //Send connected device information
                            Message message=handler.obtainMessage();
                            Bundle bb=new Bundle();
                            bb.putString("IP_DEVICE",obj_tmp.str_client_address);
                            bb.putBoolean("SOCKET_ALIVE", true);
                            message.setData(bb);
                            handle_arr_devices.sendMessage(message);
                        }
                    }
                }

            } catch (IOException e) {
                // On an IOException the entry added for this socket keeps its null streams.
                e.printStackTrace();

            }
        }

    }

    /**
     * Owns the listening socket: binds, then accepts clients in a loop until the socket is closed
     * or binding keeps failing.
     */
    private class SocketServerThread extends Thread {

        @Override
        public void run() {
            boolean bool_OK=false;
            // Up to 10 attempts, each after a failure on the next port, e.g. 8080 through 8089
            // when every bind fails.
            int int_retry_max=10;
            while(!bool_OK && int_retry_max>0) {
                int_retry_max--;
                try {
                    serverSocket = new ServerSocket(SocketServerPORT);

                    // Only an IOException from accept() leaves this loop, which also happens when
                    // the handler closes serverSocket on stop.
                    while (true) {
                        Socket socket = serverSocket.accept();
                        Log.d(LOG_TAG,"Accept OK, count: "+int_nr_accepted_thread+" from: "+socket.getInetAddress());

                        try{
                            SocketServerReplyThread socketServerReplyThread = new SocketServerReplyThread(socket);
                            synchronized (arr_line_socket) {
                                // The placeholder is added and filled under the same lock, and
                                // run() executes the reply code on this thread before the next
                                // accept().
                                arr_line_socket.add(new line_socket_class(null, null, "", socketServerReplyThread, 0, null));
                                socketServerReplyThread.run();
                            }
                        }catch(Exception e){
                            Log.e(LOG_TAG, "Accept Error: "+e.getMessage());
                        }
                        int_nr_accepted_thread++;
                    }

                } catch (IOException e) {
                    bool_OK = false;
                    // A failure after a stop request ends the thread; any other failure waits one
                    // second and retries on the next port.
                    if (!bool_socket_closed) {
                        SocketServerPORT=SocketServerPORT+1;
                        Log.e(LOG_TAG, "Retry on new port: " + SocketServerPORT + " Error: " + e.getMessage());
                        try{
                            sleep(1000);
                        }catch(InterruptedException ie){
                            Log.e(LOG_TAG, "Error: "+ie.getMessage());
                        }
                    }else{
                        break;
                    }
                }
            }
        }

    }

    /**
     * Closes and removes every entry whose client address equals str_dev_ip, so several
     * connections from one address are all dropped. The handler calls it on a STOP_SOCKET_LINE
     * message.
     */
    static void remove_socketLine_from(String str_dev_ip){
        synchronized (arr_line_socket) {
            int int_nr_socket_line = arr_line_socket.size();
            for (int int_line_number = 0; int_line_number < int_nr_socket_line; ++int_line_number) {
                line_socket_class obj_tmp = arr_line_socket.get(int_line_number);
                if (obj_tmp.str_client_address.compareTo(str_dev_ip) == 0) {
                    obj_tmp.printStream.close();
                    arr_line_socket.remove(int_line_number);
                    // the list shrank, stay on the same index
                    int_line_number--;
                    int_nr_socket_line--;
                }
            }
        }
    }

    /**
     * Periodic status tick, first scheduled 1 s after CreateSocket and then every 10 s by itself.
     * It measures the time since the last live fix to decide what the clients and the GUI are
     * told.
     */
    void update_socket(){
        try {
            Log.d(LOG_TAG, "update_socket!");
            if(!bool_socket_closed) {
                long long_now_time = System.currentTimeMillis();
                long long_diff_time = long_now_time - long_position_available_time;
                // With no fix for over 10 s, clients get a record whose data fields are empty
                // strings and whose Provider field carries the status text instead of position
                // data.
                if (long_diff_time > 10000) {
                    try{
                        String str_gps_info;
                        if (long_diff_time > 5000) {
                            if (bool_gps_enabled) {
                                str_gps_info = this_context.getString(R.string.waiting_for_gps_fix);
                            } else {
                                str_gps_info = this_context.getString(R.string.gps_is_turned_off);
                            }
                        } else {
                            str_gps_info = this_context.getString(R.string.gps_position_available);
                        }

                        JSONObject obj = new JSONObject();
                        obj.put("Accuracy", "");
                        obj.put("Altitude","");
                        obj.put("Bearing","");
                        obj.put("ElapsedRealtimeNanos","");
                        obj.put("Extras","");
                        obj.put("Latitude","");
                        obj.put("Longitude","");
                        obj.put("Provider","" + str_gps_info);
                        obj.put("Speed","");
                        obj.put("Time","");

                        String str_GPS_data = obj.toString();

                        Message message = handler.obtainMessage();
                        Bundle b = new Bundle();
                        b.putString("GPS_DATA", str_GPS_data);
                        b.putBoolean("STOP_GPS_AND_SOCKET", false);
                        message.setData(b);
                        handler.sendMessage(message);
                    }catch(JSONException j) {
                        Log.e(LOG_TAG, "Error: " + j.getMessage());
                    }
                }

                // Update GPS INFO FOR DEVICE MODULE.
                Message message=handler.obtainMessage();
                Bundle bb=new Bundle();
                // The fixed IP_DEVICE value GPS_FOUND_SINCE marks this as the GPS status message,
                // the same value the provider callbacks send.
                bb.putString("IP_DEVICE","GPS_FOUND_SINCE");
                bb.putDouble("latitude",global_Latitude);
                bb.putDouble("longitude",global_Longitude);
                bb.putInt("speed",global_speed);

                String str_gps_info;
                // GUI rule: a fix within the last 5 s counts as available and alive. A fix 3 s old
                // gives available and SOCKET_ALIVE true. At 7 s the GUI gets waiting or turned-off
                // with SOCKET_ALIVE false, but clients get no record. At 12 s the client record is
                // sent as well.
                if (long_diff_time > 5000) {
                    if (bool_gps_enabled) {
                        str_gps_info = this_context.getString(R.string.waiting_for_gps_fix);
                    } else {
                        str_gps_info = this_context.getString(R.string.gps_is_turned_off);
                    }

                    bb.putBoolean("SOCKET_ALIVE", false);

                } else {
                    str_gps_info = this_context.getString(R.string.gps_position_available);
                    bb.putBoolean("SOCKET_ALIVE", true);
                }

                bb.putString("GPS_INFO",str_gps_info);
                message.setData(bb);
                handle_arr_devices.sendMessage(message);

                // Reschedules only while not closed, so the tick ends after a stop.
                handler.postDelayed(update_socket_thread,10000);
            }
        } catch (Exception e) {
            // An error still reschedules, so one failing tick does not stop the cycle.
            handler.postDelayed(update_socket_thread,10000);
            Log.e(LOG_TAG, "Error1: "+e.getMessage());
        }
    }

    /**
     * Catches anything update_socket lets through so it does not propagate into the handler's
     * thread.
     */
    private final Runnable update_socket_thread = new Runnable() {
        @Override
        public void run() {

            try{
                update_socket();
            }catch(Exception re){
                re.printStackTrace();
            }
        }
    };

    /**
     * Starts the whole pipeline. The GPS part is one try block: if any step throws, for example
     * when there is no last known location, the rest of that block is skipped and logged, yet the
     * server thread and the status tick still start.
     */
    public void CreateSocket(){
        Log.d(LOG_TAG, "Socket Created!");

        int_nr_not_reached=0;
        try {
            Log.d(LOG_TAG, "Service started by user.");

            locationManager = (LocationManager) this_context.getSystemService(Context.LOCATION_SERVICE);
            // A minimum time and distance of 0 ask for every fix the provider delivers, and this
            // object receives them.
            locationManager.requestLocationUpdates(GPS_PROVIDER, 0, 0, this);

            bool_gps_enabled=locationManager.isProviderEnabled(GPS_PROVIDER);

            Log.d(LOG_TAG, "OK1");

            Criteria criteria = new Criteria();
            String bestProvider = locationManager.getBestProvider(criteria, false);
            // The last known fix is sent to clients at once so they have a position before the
            // first live update. It does not set long_position_available_time, so update_socket
            // still reports a stale fix until onLocationChanged runs.
            Location location = locationManager.getLastKnownLocation(bestProvider);
            float Accuracy=location.getAccuracy();
            double Altitude=location.getAltitude();
            float Bearing=location.getBearing();
            long ElapsedRealtimeNanos=0;

            try{
                int int_revision= Build.VERSION.SDK_INT;
                Log.d(LOG_TAG,"int_revision: "+int_revision);
                // getElapsedRealtimeNanos exists from API 17 (JELLY_BEAN_MR1); older devices send
                // 0.
                if(int_revision>=Build.VERSION_CODES.JELLY_BEAN_MR1){
                    ElapsedRealtimeNanos=location.getElapsedRealtimeNanos();
                }
            }catch(Exception e){
                Log.e(LOG_TAG, "Error: " + e.getMessage());
            }

            Bundle Extras= location.getExtras();

            String str_extras="";

            // Joins the extras as "key: value" pairs in keySet order, e.g. keys a=1 and b=2 give
            // "a: 1, b: 2".
            try {
                if (Extras != null) {
                    Set<String> ks = Extras.keySet();
                    for(String key : ks){
                        if(str_extras.compareTo("")==0){
                            str_extras=key+": "+Extras.get(key);
                        }else{
                            str_extras=str_extras+", "+key+": "+Extras.get(key);
                        }
                    }
                }
            }catch(Exception e){
                Log.e(LOG_TAG, "Error: " + e.getMessage());
            }

            double Latitude=location.getLatitude();
            double Longitude=location.getLongitude();
            global_Latitude=Latitude;
            global_Longitude=Longitude;

            String Provider=location.getProvider();
            float Speed=location.getSpeed();
            // Location speed is in m/s; times 3600/1000 gives km/h truncated to an int, e.g. 12.5
            // m/s becomes 45.
            global_speed=(int)(Speed*3600/1000);
            long Time=location.getTime();
            try {
                JSONObject obj = new JSONObject();
                obj.put("Accuracy", Accuracy);
                obj.put("Altitude", Altitude);
                obj.put("Bearing", Bearing);
                obj.put("ElapsedRealtimeNanos", ElapsedRealtimeNanos);
                obj.put("Extras", Extras);
                obj.put("Latitude", Latitude);
                obj.put("Longitude", Longitude);
                obj.put("Provider", Provider);
                obj.put("Speed", Speed);
                obj.put("Time", Time);

                String str_GPS_data = obj.toString();

                Message message = handler.obtainMessage();
                Bundle b = new Bundle();
                b.putString("GPS_DATA", str_GPS_data);
                b.putBoolean("STOP_GPS_AND_SOCKET", false);
                message.setData(b);
                handler.sendMessage(message);

            }catch(JSONException j) {
                Log.e(LOG_TAG, "Error: "+j.getMessage());
            }

        } catch (Exception e) {
            Log.e(LOG_TAG, "Error: " + e.getMessage());
        }

        // Cleared before the thread starts so a restart after a stop accepts and retries again;
        // the first status tick follows 1 s later.
        bool_socket_closed=false;
        new Thread(new SocketServerThread()).start();

        // Update socket data thread
        handler.postDelayed(update_socket_thread,1000);
    }

    /**
     * Stops location updates. Because the manager is then set to null, a second call fails inside
     * the try and is only logged.
     */
    public void endGPS() {
        try {
            locationManager.removeUpdates(this);
            locationManager = null;
        } catch (Exception e) {
            Log.e(LOG_TAG, "End GPS error: " + e.getMessage());
        }

    }

    /**
     * The host is the first site-local address found, and the port is the current
     * SocketServerPORT, which may have moved up if binds failed. With no such address the result
     * is just ":" plus the port.
     */
    public String getServerSocketAddress(){
        return getIpAddress()+":"+SocketServerPORT;
    }

    public void set_device_ip(String str_device_ip){
        this.str_device_ip=str_device_ip;

    }

    /**
     * Scans all interfaces but keeps only the first site-local (private-range) address. It returns
     * the empty string when none is found or the interface list can't be read.
     */
    private String getIpAddress() {
        String str_first_ip="";
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (inetAddress.isSiteLocalAddress()) {
                        if(str_first_ip.compareTo("")==0){
                            str_first_ip=inetAddress.getHostAddress();
                        }
                    }
                }
            }
            return str_first_ip;
        } catch (SocketException e) {

        }
        return str_first_ip;
    }

    /**
     * Shows a notification under notificationId, replacing any earlier one. The manager is fetched
     * from the system each time, overwriting the one passed to the constructor, and failures are
     * only logged.
     */
    protected void displayNotification(String str_title,String str_body) {
        try {
            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(this_context);
            mBuilder.setContentTitle(str_title);
            mBuilder.setContentText(str_body);
            mBuilder.setTicker(str_title);
            mBuilder.setSmallIcon(R.drawable.ic_launcher);

            myNotificationManager = (NotificationManager) this_context.getSystemService(Context.NOTIFICATION_SERVICE);

            // Builds the notification and issues it.
            myNotificationManager.notify(notificationId, mBuilder.build());
        }catch(Exception e){
            Log.e(LOG_TAG,"Error: "+e.getMessage());
        }
    }

    /**
     * Cancels only when a manager is known, either from the constructor or from
     * displayNotification.
     */
    public void clearNotification() {
        try {
            if(myNotificationManager != null) {
                myNotificationManager.cancel(notificationId);
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "Error: " + e.getMessage());
        }

    }

    /**
     * Called for each GPS fix. It builds the same JSON record as CreateSocket and posts it for
     * broadcast. Only if building it succeeded does it stamp long_position_available_time, so
     * update_socket sees a fresh fix.
     */
    @Override
    public void onLocationChanged(Location location) {
        float Accuracy = location.getAccuracy();
        double Altitude = location.getAltitude();
        float Bearing = location.getBearing();
        long ElapsedRealtimeNanos=0;
        try{
            int int_revision=Build.VERSION.SDK_INT;
            Log.d(LOG_TAG,"int_revision: "+int_revision);
            if(int_revision>=Build.VERSION_CODES.JELLY_BEAN_MR1){
                ElapsedRealtimeNanos=location.getElapsedRealtimeNanos();
            }
        }catch(Exception e){
            Log.e(LOG_TAG, "Error: " + e.getMessage());
        }

        Bundle Extras = location.getExtras();

        String str_extras = "";

        try {
            if (Extras != null) {
                Set<String> ks = Extras.keySet();
                for (String key : ks) {
                    if (str_extras.compareTo("") == 0) {
                        str_extras = key + ": " + Extras.get(key);
                    } else {
                        str_extras = str_extras + ", " + key + ": " + Extras.get(key);
                    }
                }
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "Error: " + e.getMessage());
        }

        double Latitude = location.getLatitude();
        double Longitude = location.getLongitude();
        global_Latitude=Latitude;
        global_Longitude=Longitude;

        String Provider = location.getProvider();
        float Speed = location.getSpeed();
        global_speed=(int)(Speed*3600/1000);
        long Time = location.getTime();

        String str_GPS_data = "";

        try {
            JSONObject obj = new JSONObject();
            obj.put("Accuracy", Accuracy);
            obj.put("Altitude", Altitude);
            obj.put("Bearing", Bearing);
            obj.put("ElapsedRealtimeNanos", ElapsedRealtimeNanos);
            obj.put("Extras", Extras);
            obj.put("Latitude", Latitude);
            obj.put("Longitude", Longitude);
            obj.put("Provider", Provider);
            obj.put("Speed", Speed);
            obj.put("Time", Time);

            synchronized (str_GPS_data) {
                str_GPS_data = obj.toString();

                Message message = handler.obtainMessage();
                Bundle b = new Bundle();
                b.putString("GPS_DATA", str_GPS_data);
                b.putBoolean("STOP_GPS_AND_SOCKET", false);
                message.setData(b);
                handler.sendMessage(message);
            }

            long_position_available_time=System.currentTimeMillis();
        } catch (JSONException j) {
            Log.e(LOG_TAG, "Error: " + j.getMessage());
        }

        // Logs an empty string when building the JSON failed.
        Log.d(LOG_TAG, str_GPS_data);
    }

    /**
     * Status changes are ignored; only enable and disable are acted on.
     */
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    /**
     * Provider turned on: the GUI gets the waiting-for-fix text with SOCKET_ALIVE false, and
     * clients get a status-only record, since no new fix exists yet.
     */
    @Override
    public void onProviderEnabled(String provider) {
        Log.d(LOG_TAG,"PROVIDER ENABLED!");
        bool_gps_enabled=true;

        String str_gps_info = this_context.getString(R.string.waiting_for_gps_fix);

        // Update string on gui
        Message message=handler.obtainMessage();
        Bundle bb=new Bundle();
        bb.putString("IP_DEVICE","GPS_FOUND_SINCE");
        bb.putString("GPS_INFO",str_gps_info);
        bb.putDouble("latitude",global_Latitude);
        bb.putDouble("longitude",global_Longitude);
        bb.putInt("speed",global_speed);

        bb.putBoolean("SOCKET_ALIVE", false);

        message.setData(bb);
        handle_arr_devices.sendMessage(message);

        JSONObject obj = new JSONObject();
        try{
            obj.put("Accuracy", "");
            obj.put("Altitude","");
            obj.put("Bearing","");
            obj.put("ElapsedRealtimeNanos","");
            obj.put("Extras","");
            obj.put("Latitude","");
            obj.put("Longitude","");
            // Provider carries the status text and every data field is an empty string, matching
            // the record update_socket sends.
            obj.put("Provider",""+str_gps_info);
            obj.put("Speed","");
            obj.put("Time","");
        }catch(JSONException j) {
            Log.e(LOG_TAG, "Error: "+j.getMessage());
        }

        String str_GPS_data = obj.toString();

        Message messageI=handler.obtainMessage();
        Bundle b=new Bundle();
        b.putString("GPS_DATA",str_GPS_data);
        b.putBoolean("STOP_GPS_AND_SOCKET", false);
        messageI.setData(b);
        handler.sendMessage(messageI);
    }

    /**
     * Mirror of onProviderEnabled with the turned-off text; the last known position and speed stay
     * in the GUI message.
     */
    @Override
    public void onProviderDisabled(String provider) {
        Log.d(LOG_TAG,"PROVIDER DISABLED!");
        bool_gps_enabled=false;

        String str_gps_info = this_context.getString(R.string.gps_is_turned_off);
        // Update string on gui
        Message message=handler.obtainMessage();
        Bundle bb=new Bundle();
        bb.putString("IP_DEVICE","GPS_FOUND_SINCE");
        bb.putString("GPS_INFO",str_gps_info);
        bb.putDouble("latitude",global_Latitude);
        bb.putDouble("longitude",global_Longitude);

        bb.putInt("speed",global_speed);
        bb.putBoolean("SOCKET_ALIVE", false);
        message.setData(bb);
        handle_arr_devices.sendMessage(message);

        JSONObject obj = new JSONObject();
        try{
            obj.put("Accuracy", "");
            obj.put("Altitude","");
            obj.put("Bearing","");
            obj.put("ElapsedRealtimeNanos","");
            obj.put("Extras","");
            obj.put("Latitude","");
            obj.put("Longitude","");
            obj.put("Provider",""+str_gps_info);
            obj.put("Speed","");
            obj.put("Time","");
        }catch(JSONException j) {
            Log.e(LOG_TAG, "Error: "+j.getMessage());
        }

        String str_GPS_data = obj.toString();

        Message messageI=handler.obtainMessage();
        Bundle b=new Bundle();
        b.putString("GPS_DATA",str_GPS_data);
        b.putBoolean("STOP_GPS_AND_SOCKET", false);
        messageI.setData(b);
        handler.sendMessage(messageI);
    }

    /**
     * The stop message is handled later on the handler's thread, while GPS updates end at once
     * here. Removing pending ticks, together with bool_socket_closed, keeps update_socket from
     * posting more records.
     */
    void sendStopSignal(){
        Message message=handler.obtainMessage();
        Bundle b=new Bundle();
        b.putBoolean("STOP_GPS_AND_SOCKET", true);
        message.setData(b);
        handler.sendMessage(message);
        endGPS();

        handler.removeCallbacks(update_socket_thread);
    }

    /**
     * Asks the handler to drop every connection from str_device_ip after 2 s; set_device_ip must
     * be called first to choose the address.
     */
    void update_socket_line(){
        Log.d(LOG_TAG,"STOP_SOCKET_LINE2");
        Message message=handler.obtainMessage();
        Bundle b=new Bundle();
        b.putBoolean("STOP_SOCKET_LINE", true);
        b.putString("IP_DEVICE", str_device_ip);
        message.setData(b);
        handler.sendMessageDelayed(message,2000);
    }

}
