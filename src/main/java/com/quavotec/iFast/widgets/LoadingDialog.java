package com.quavotec.iFast.widgets;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.quavotec.iFastLite.R;

/**
 * An AsyncTask that shows a progress dialog while it runs, but only once it has run longer than
 * its delay ({@link #setDelayTime(long)}), so quick work shows nothing. The dialog is dismissed
 * when the task finishes ({@link #onPostExecute(Object)}) or is cancelled
 * ({@link #onCancelled(Object)}); subclasses that override these call super. A cancelable dialog
 * that the user cancels cancels the task, so onPostExecute is not called.
 */
public abstract class LoadingDialog<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

    private static final long DEFAULT_DELAY_TIME = 500;

    private final Context mContext;
    private final boolean mCancelable;
    private long mDelayTime = DEFAULT_DELAY_TIME;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private ProgressDialog mDialog;
    private boolean mFinished;

    private final Runnable mShowDialog = new Runnable() {
        @Override
        public void run() {
            showDialog();
        }
    };

    /**
     * @param context the context the dialog is shown in (an activity)
     * @param cancelable whether the user can cancel the dialog, and with it the task
     */
    public LoadingDialog(Context context, boolean cancelable) {
        mContext = context;
        mCancelable = cancelable;
    }

    /**
     * Sets how long the task runs before the dialog shows: 0 shows it at once.
     *
     * @param delayTime the delay in milliseconds
     */
    public LoadingDialog<Params, Progress, Result> setDelayTime(long delayTime) {
        mDelayTime = delayTime;
        return this;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (mDelayTime == 0) {
            showDialog();
        } else {
            mHandler.postDelayed(mShowDialog, mDelayTime);
        }
    }

    @Override
    protected void onPostExecute(Result result) {
        super.onPostExecute(result);
        finish();
    }

    @Override
    protected void onCancelled(Result result) {
        finish();
        super.onCancelled(result);
    }

    private void showDialog() {
        if (mFinished || mDialog != null) {
            return;
        }
        mDialog = new ProgressDialog(mContext);
        mDialog.setMessage(mContext.getText(R.string.msg_loading));
        mDialog.setIndeterminate(true);
        mDialog.setCancelable(mCancelable);
        mDialog.setCanceledOnTouchOutside(false);
        mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                cancel(false);
            }
        });
        mDialog.show();
    }

    private void finish() {
        mFinished = true;
        mHandler.removeCallbacks(mShowDialog);
        if (mDialog != null) {
            mDialog.dismiss();
            mDialog = null;
        }
    }
}
