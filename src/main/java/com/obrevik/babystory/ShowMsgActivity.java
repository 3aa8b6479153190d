/*
 * Shows a message passed in the intent as a one-button dialog. The title and text extras become
 * its title and message, and an optional thumbnail becomes its icon. The activity lasts only as
 * long as the dialog.
 */
package com.obrevik.babystory;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;

// 显示微信传来的消息：标题、内容，有缩略图时一并显示；关闭即退出
public class ShowMsgActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        byte[] thumb = getIntent().getByteArrayExtra(Constants.ShowMsgActivity.BAThumbData);
        AlertDialog.Builder dialog = new AlertDialog.Builder(this)
                .setTitle(getIntent().getStringExtra(Constants.ShowMsgActivity.STitle))
                .setMessage(getIntent().getStringExtra(Constants.ShowMsgActivity.SMessage))
                .setPositiveButton(android.R.string.ok, null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    public void onDismiss(DialogInterface d) {
                        // Closing by OK or by cancelling both dismiss the dialog, so every way out
                        // finishes the activity.
                        finish();
                    }
                });
        // An absent or empty thumbnail leaves the dialog without an icon.
        if (thumb != null && thumb.length > 0)
            dialog.setIcon(new BitmapDrawable(getResources(), BitmapFactory.decodeByteArray(thumb, 0, thumb.length)));
        dialog.show();
    }
}
