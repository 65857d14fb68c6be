/*
 * Shows a full-screen background image and drives the draw-over-other-apps permission flow used by
 * the reply feature. Started with the boolean extra "access", it asks in a dialog and opens the
 * MIUI or standard overlay settings screen; otherwise it requests runtime permissions through
 * PermissionManager and goes to MainActivity once the result arrives. Coming back from the
 * settings screen lands in onRestart, which broadcasts HeadlessSmsSendService.preIntent if access
 * was granted and finishes in every case.
 */
package message.os11.phone8.free.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.widget.ImageView;
import android.widget.Toast;

import com.bumptech.glide.Glide;

import message.os11.phone8.free.service.HeadlessSmsSendService;
import message.os11.phone8.free.ultility.PermissionManager;

public class PermissionActivity extends AppCompatActivity {
    private PermissionManager permissionManager;
    /**
     * True when the launch intent carried access=true; it decides whether onCreate skips the
     * runtime permission request.
     */
    private boolean isAccess = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ImageView imageView = new ImageView(this);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        Glide.with(this).load("file:///android_asset/permission_bg.png").into(imageView);
        setContentView(imageView);

        permissionManager = new PermissionManager();
        checkAccess();
        if(!isAccess){
            permissionManager.requestPermission(this);
        }
    }

    private void checkAccess(){
        if(getIntent()!=null){
            // A missing extra counts as false, which leads to the runtime permission request
            // instead of the dialog.
            boolean hasAccess = getIntent().getBooleanExtra("access",false);
            if(hasAccess){
                isAccess = true;
                showDialog();
            }
        }
    }

    private void showDialog(){
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setMessage("Would you like to authorize the application to use the reply function?");
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Go", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // MIUI is checked first. Other devices are asked from API 23 (M), where the
                // overlay permission screen exists.
                if(permissionManager.isMIUI()){
                    permissionManager.askAccessDrawMiui(PermissionActivity.this);
                }else  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    permissionManager.askAccessDraw(PermissionActivity.this);
                }
                dialog.dismiss();
            }
        });

        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Not now", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                // Declining skips the overlay permission and goes straight to MainActivity.
                startActivity(new Intent(PermissionActivity.this,MainActivity.class));
                finish();
                dialog.dismiss();
            }
        });
        alertDialog.show();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Every restart, including the return from the settings screen, ends this activity; a
        // denied result only adds a toast.
        if(permissionManager.isMIUI() && permissionManager.isMiuiAcessedDraw(this)){
            // draw-over-apps access granted
            sendBroadcast(HeadlessSmsSendService.preIntent);
            finish();
        }else if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M && Settings.canDrawOverlays(this)){
            sendBroadcast(HeadlessSmsSendService.preIntent);
            finish();
        }else {
            Toast.makeText(this, "Error: Permission denied!", Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    private void nextView(){
        startActivity(new Intent(this,MainActivity.class));
        finish();
        isAccess = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // commit writes synchronously and clears request_permissions whatever the grant results
        // were, and the next screen opens in every case.
        PreferenceManager.getDefaultSharedPreferences(PermissionActivity.this).edit().putBoolean("request_permissions",false).commit();
        nextView();
    }
}
