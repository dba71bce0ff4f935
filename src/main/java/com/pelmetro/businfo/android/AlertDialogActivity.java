/*
 * Shows a dialog over the lock screen, with a title, message and icon taken from the intent
 * extras, and plays a tone and a vibration to get attention. The wake lock is static state held in
 * NavigationService and is shared by two paths. The OK button releases it, cancels the pending
 * timer and finishes. If nobody answers, the 30-second runnable releases it instead and clears the
 * window flags. Either path resets the lock, so whichever runs second finds it null and does not
 * release it again.
 */
package com.pelmetro.businfo.android;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.Vibrator;
import android.support.v7.app.AlertDialog;
import android.view.WindowManager;

import java.io.IOException;

public class AlertDialogActivity extends Activity {
    /**
     * Created on the UI thread in field init. The same instance must both post and remove the
     * runnable, or the OK button could not cancel the timer.
     */
    Handler _handler = new Handler();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      //keep screen on
      getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
              WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
              WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

      //잠시 후 화면켜기를 해제하기 위한 타이머
      final Runnable r = new Runnable() {
          // NavigationService's wake lock may already be null because the OK button or another
          // alert released it first, so then this only logs; the screen flags are cleared either way.
          public void run() {
              PowerManager.WakeLock wl = NavigationService.getWakeLock();
              if (wl == null) {
                  Log.i("SKBI-ADA", "Wakelock already released");
              } else {
                  wl.release();
                  // Resetting after release is what lets the OK handler and other alerts see null
                  // and skip a second release.
                  NavigationService.resetWakeLock();
              }
              // These are the same three flags added in onCreate, so the screen may sleep and lock
              // again. The dialog itself stays open.
              AlertDialogActivity.this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | 
                      WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | 
                      WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
          }
      };
      
      // Extras are assumed present. A missing "icon" key reads as 0.
      Bundle extras = getIntent().getExtras();
      AlertDialog.Builder adb = new AlertDialog.Builder(this).setTitle(extras.getString("title")).setMessage(extras.getString("msg"));
      int icon= extras.getInt("icon");
      adb.setIcon(icon);
      adb.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            PowerManager.WakeLock wl = NavigationService.getWakeLock();
            if (wl != null) {
                wl.release();
                NavigationService.resetWakeLock();
            }
            // Without this, the runnable would still fire 30 s later against a finished activity's
            // window.
            _handler.removeCallbacks(r);
            AlertDialogActivity.this.finish();
        }
    }).show();
      
      SharedPreferences sp = getSharedPreferences("BusInfoNG", MODE_PRIVATE);
      // The tone URI is stored as a string under "navigationtone". When the key is unset, it falls
      // back to the system default notification sound.
      String strUri = sp.getString("navigationtone", RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION).toString());
      Uri alert = Uri.parse(strUri);
      MediaPlayer mp = new MediaPlayer();
      // released once the tone has played, or at once when it cannot play
      mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
          @Override
          public void onCompletion(MediaPlayer player) {
              player.release();
          }
      });
      try {
                mp.setDataSource(this, alert);
                // The stream type must be set before prepare() to take effect.
                mp.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
                // prepare() is synchronous and blocks the UI thread until the source is ready.
                mp.prepare(); 
                mp.start();
    } catch (IllegalStateException e) {
        e.printStackTrace();
        // The completion listener never fires when start() was not reached, so the player is
        // released here.
        mp.release();
            } catch (IOException e) {
        e.printStackTrace();
        mp.release();
            }
      
        Vibrator vib = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        // A single 2000 ms vibration.
        vib.vibrate(2000);
      //30초 혹은 사용자가 안내창을 열고 확인을 누를때까지 기다린다
      _handler.postDelayed(r, 30000);
    }
}
