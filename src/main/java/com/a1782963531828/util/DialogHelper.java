/*
 * Wraps AlertDialog builders bound to one Context to show info, yes/no, one- and two-field text
 * input, list and progress dialogs, and reports user choices through small callback interfaces.
 * Each show* call builds a new dialog, except the progress dialog. That one is kept in a field so
 * showProgressDialog can update it and dismissProgressDialog can close it. Callbacks may be null,
 * in which case the buttons only dismiss the dialog. Typed values are trimmed before they are
 * delivered.
 */
package com.a1782963531828.util;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;

public class DialogHelper {

    /**
     * Every builder uses this context, and so does the density lookup; it must be able to host a
     * dialog window.
     */
    private final Context context;
    /**
     * The only dialog kept. It is null when none has been shown or after dismissProgressDialog.
     */
    private AlertDialog progressDialog;

    public DialogHelper(Context context) {
        this.context = context;
    }

    public void showInfoDialog(String title, String message) {
        new AlertDialog.Builder(context)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton("确定", null)
            .show();
    }

    public void showConfirmDialog(String title, String message, ConfirmCallback callback) {
        new AlertDialog.Builder(context)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton("是", (dialog, which) -> {
                // Only button presses reach the callback; closing the dialog by other means calls
                // neither onConfirm nor onCancel.
                if (callback != null) callback.onConfirm();
            })
            .setNegativeButton("否", (dialog, which) -> {
                if (callback != null) callback.onCancel();
            })
            .show();
    }

    public void showInputDialog(String title, String hint, InputCallback callback) {
        EditText input = new EditText(context);
        input.setHint(hint);
        
        // Wrap EditText in a LinearLayout to provide padding around the field
        LinearLayout container = new LinearLayout(context);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        );
        // Converts 16dp to pixels; for example, a density of 2.75 gives (int) 44.0 = 44 px on each
        // side.
        int px = (int) (16 * context.getResources().getDisplayMetrics().density);
        container.setPadding(px, px, px, px);
        container.addView(input, params);
        
        // Uses create() instead of show() so the window exists and its soft input mode can be set
        // before the dialog appears.
        AlertDialog dialog = new AlertDialog.Builder(context)
            .setTitle(title)
            .setView(container)
            .setPositiveButton("确定", (d, which) -> {
                if (callback != null) {
                    // The field is read only when the positive button is pressed; for example, "
                    // abc " arrives as "abc", and an empty field arrives as "".
                    String value = input.getText().toString().trim();
                    callback.onInput(value);
                }
            })
            .setNegativeButton("取消", null)
            .create();

        dialog.getWindow().setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dialog.show();
    }

    public void showTwoInputDialog(String title, String hint1, String hint2, TwoInputCallback callback) {
        EditText input1 = new EditText(context);
        input1.setHint(hint1);
        EditText input2 = new EditText(context);
        input2.setHint(hint2);

        LinearLayout container = new LinearLayout(context);
        // Vertical orientation stacks the two fields; the single-field dialog keeps the default
        // layout because it holds one view.
        container.setOrientation(LinearLayout.VERTICAL);
        int px = (int) (16 * context.getResources().getDisplayMetrics().density);
        container.setPadding(px, px, px, px);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        );
        // The same params object serves both children, so both fill the width.
        container.addView(input1, params);
        container.addView(input2, params);

        AlertDialog dialog = new AlertDialog.Builder(context)
            .setTitle(title)
            .setView(container)
            .setPositiveButton("确定", (d, which) -> {
                if (callback != null) {
                    callback.onInput(input1.getText().toString().trim(), input2.getText().toString().trim());
                }
            })
            .setNegativeButton("取消", null)
            .create();

        dialog.getWindow().setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dialog.show();
    }

    public void showListDialog(String title, String[] items, ListCallback callback) {
        new AlertDialog.Builder(context)
            .setTitle(title)
            .setItems(items, (dialog, which) -> {
                // which is the tapped index into items, so the string reported is items[which].
                if (callback != null) callback.onSelect(which, items[which]);
            })
            .show();
    }

    /**
     * Same as showListDialog but adds an OK button, which closes the dialog without calling
     * onSelect.
     */
    public void showInfoListDialog(String title, String[] items, ListCallback callback) {
        new AlertDialog.Builder(context)
            .setTitle(title)
            .setItems(items, (dialog, which) -> {
                if (callback != null) callback.onSelect(which, items[which]);
            })
            .setPositiveButton("确定", null)
            .show();
    }

    public void showProgressDialog(String message) {
        // If the dialog is already visible, only its message is replaced, so repeated calls never
        // stack dialogs.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.setMessage(message);
            return;
        }

        // Not cancelable, so only dismissProgressDialog closes it.
        progressDialog = new AlertDialog.Builder(context)
            .setMessage(message)
            .setCancelable(false)
            .create();
        progressDialog.show();
    }

    public void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        // Cleared even when the dialog was not showing, so the next showProgressDialog builds a
        // fresh one.
        progressDialog = null;
    }

    public interface ConfirmCallback {
        void onConfirm();
        void onCancel();
    }

    public interface InputCallback {
        void onInput(String value);
    }

    public interface TwoInputCallback {
        void onInput(String value1, String value2);
    }

    public interface ListCallback {
        void onSelect(int index, String item);
    }
}
