package org.cocos2dx.cpp;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.IBinder;

import com.pelroria.android_suitorexperiment.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;

public class PushService extends Service {

    public PushService() {

    }

    Handler handler = new Handler();
    // Checks the time every second and sends the day's reminder at the first tick from 20:00:00 on
    Runnable runnable = new Runnable() {
        @Override
        public void run() {

            Calendar c = Calendar.getInstance();

            int current_year = c.get(Calendar.YEAR);
            int current_mon = c.get(Calendar.MONTH);
            int current_day = c.get(Calendar.DAY_OF_MONTH);
            int hour = c.get(Calendar.HOUR_OF_DAY);

            String statusToday = current_year+"-"+current_mon+"-"+current_day;


            // The next tick is queued before the check, so the loop keeps running whether or not a
            // reminder is sent.
            handler.postDelayed(this, 1000);
            // A tick that misses 20:00:00 (a busy or sleeping device) still reminds later that
            // evening. The day of the last reminder is kept, so each day has one, across restarts too.
            if(hour>=20&&!statusToday.equals(getSharedPreferences("Cocos2dxPrefsFile",MODE_PRIVATE).getString("remindedDay",""))){
                getSharedPreferences("Cocos2dxPrefsFile",MODE_PRIVATE).edit().putString("remindedDay",statusToday).apply();
                sendNotificationMessage();
            }
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The runnable is taken off the handler before it is posted again, so however many start
        // commands come, one once-a-second loop runs. START_STICKY asks the system to recreate the
        // service after it is killed.
        handler.removeCallbacks(runnable);
        handler.postDelayed(runnable, 1000);
        return Service.START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent){
        throw new UnsupportedOperationException("Not yet implemented");
    }

    public void showNotification(String dialogue) {
        //定义一个NotificationManager引用
        NotificationManager nm;
        //获得NotificationManager实例
        nm = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);


        Intent intent = new Intent(this,AppActivity.class);
        PendingIntent pi = PendingIntent.getActivity(this,0,intent,0);
        AssetManager assetManager = getAssets();
        InputStream in = null;
        Bitmap bmp = null;
        try {
            in = assetManager.open("ic_launcher.png");
            bmp = BitmapFactory.decodeStream(in);

            Notification mNotification = new Notification.Builder(this).setSmallIcon(R.mipmap.ic_launcher).setLargeIcon(bmp).setContentText(dialogue).setContentIntent(pi).setNumber(1).build();
            mNotification.flags |= Notification.FLAG_AUTO_CANCEL;
            // The id is always 1, so each reminder replaces the previous one.
            nm.notify(1,mNotification);
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    public void sendNotificationMessage(){
        Calendar c = Calendar.getInstance();

        int current_year = c.get(Calendar.YEAR);
        int current_mon = c.get(Calendar.MONTH);
        int current_day = c.get(Calendar.DAY_OF_MONTH);

        int firstOpenTime_year = getSharedPreferences("Cocos2dxPrefsFile",MODE_PRIVATE).getInt("firstOpenTime_year",2016);
        int firstOpenTime_mon = getSharedPreferences("Cocos2dxPrefsFile",MODE_PRIVATE).getInt("firstOpenTime_mon",1);
        int firstOpenTime_day = getSharedPreferences("Cocos2dxPrefsFile",MODE_PRIVATE).getInt("firstOpenTime_day",1);

        int dff_year = current_year - firstOpenTime_year;
        int dff_mon = current_mon - firstOpenTime_mon;
        int dff_day = current_day - firstOpenTime_day;

        //表示这段时间有多少天
        // Elapsed days are approximated with 30-day months and 360-day years, and the month and day
        // differences keep their signs. For example, first open 2016-1-10 and today 2016-3-4 give
        // -6 + 2*30 = 54.
        int end_dff_day = dff_day + dff_mon * 30 + dff_year * 360;

        String dialogue = getString(R.string.puhs1);
        // Bands are 0–2, 3–4, 5–6, 7–14 and 15 or more. A negative count keeps the puhs1 default
        // set above.
        if(end_dff_day>=0&&end_dff_day<3){
            dialogue = getString(R.string.puhs1);
        }else if(end_dff_day>=3&&end_dff_day<5){
            String name_first = getSharedPreferences("Cocos2dxPrefsFile",MODE_PRIVATE).getString("firstname","");
            String name_last = getSharedPreferences("Cocos2dxPrefsFile",MODE_PRIVATE).getString("lastname","");
            // If both names are missing, this is a single space.
            String name = name_first+" "+name_last;

            dialogue = getString(R.string.puhs2)+name+getString(R.string.puhs3);
        }else if(end_dff_day>=5&&end_dff_day<7){
            dialogue = getString(R.string.puhs4);
        }else if(end_dff_day>=7&&end_dff_day<15){
            String name_first = getSharedPreferences("Cocos2dxPrefsFile",MODE_PRIVATE).getString("firstname","");
            String name_last = getSharedPreferences("Cocos2dxPrefsFile",MODE_PRIVATE).getString("lastname","");
            String name = name_first+" "+name_last;

            dialogue = name+getString(R.string.puhs5);
        }else if(end_dff_day>=15){
            dialogue = getString(R.string.puhs6);
        }

        showNotification(dialogue);


    }
}
