/*
 * Runs several lookup tasks, waits on a latch until each has reported, and merges their results,
 * keeping the higher-priority hit among duplicates. A cancelable progress dialog is shown while
 * they run. When the run ends, the merged list goes to the callback on the UI thread unless the
 * user cancelled. showDialog can be called again with a new context and callback while the run is
 * still in progress.
 */
package de.ixsatro.slf.barcode;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

import de.ixsatro.slf.R;
import de.ixsatro.slf.barcode.AbstractScanAsyncTask.OnScanFinished;

import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;

public final class ScannerTask extends AsyncTask<AbstractScanAsyncTask, Void, Void> implements
		OnScanFinished {

	private Context mCtx;

	private OnScanFinished mOnScanFinished;

	private boolean mIsFinished = false;

	protected boolean mIsCanceled = false;

	private ArrayList<ScanResult> mResults = new ArrayList<ScanResult>();

	private ProgressDialog mDialog;

	private CountDownLatch mCountDown;

	protected Thread mThisThread;

	public ScannerTask(Context ctx, OnScanFinished onScanFinished) {
		mCtx = ctx;
		setOnScanFinished(onScanFinished);
	}

	void setOnScanFinished(OnScanFinished onScanFinished) {
		mOnScanFinished = onScanFinished;
	}

	/**
	 * Returns null until onPostExecute has run.
	 */
	ArrayList<ScanResult> getResults() {
		if (mIsFinished) {
			return mResults;
		}
		return null;
	}

	@Override
	protected Void doInBackground(AbstractScanAsyncTask... params) {
		mThisThread = Thread.currentThread();
		// The latch counts one per task, and each task reports once through onFinished.
		mCountDown = new CountDownLatch(params.length);
		for (AbstractScanAsyncTask a : params) {
			a.setOnScanFinished(this);
			a.execute((Void) null);
		}
		// wait until every scan task has reported back
		try {
			mCountDown.await();
		} catch (InterruptedException e) {}
		return null;
	}

	@Override
	public synchronized void onFinished(ArrayList<ScanResult> results) {
		// Every report counts down, since a task cancelled before it started still awaits the
		// latch; after cancellation the results are ignored.
		mCountDown.countDown();
		if (!mIsCanceled) {
			if (results != null) {
				// The first list is copied whole. Later hits equal by title and brand replace an
				// earlier one only with strictly higher priority, so on a tie the first stays.
				if (mResults.isEmpty()) {
					mResults.addAll(results);
				} else {
					for (ScanResult r : results) {
						int idx = mResults.indexOf(r);
						if (idx != -1) {
							ScanResult oldRes = mResults.get(idx);
							if (r.mPriority > oldRes.mPriority) {
								mResults.set(idx, r);
							}
						} else {
							mResults.add(r);
						}
					}
				}
			}
		}
	}

	@Override
	protected void onPreExecute() {
		showDialog(mCtx, mOnScanFinished);
	}

	@Override
	protected synchronized void onPostExecute(Void result) {
		hideDialog();
		mIsFinished = true;
		if (mOnScanFinished != null && !mIsCanceled) {
			mOnScanFinished.onFinished(mResults);
		}
	}

	/**
	 * Ignored once finished; otherwise it replaces the dialog's context and the callback.
	 */
	synchronized void showDialog(Context context, OnScanFinished onScanFinished) {
		if (mIsFinished) {
			return;
		}
		mCtx = context;
		mDialog = ProgressDialog.show(context, "", context
				.getString(R.string.msg_import_in_progress), true, true,
				new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						ScannerTask.this.mIsCanceled = true;
						// Interrupting the worker thread ends the latch wait so the task finishes
						// early. Before the task has started there is no thread yet.
						if (mThisThread != null) mThisThread.interrupt();
					}
				});
		setOnScanFinished(onScanFinished);
	}

	synchronized void hideDialog() {
		// Relies on showDialog having created the dialog.
		mDialog.dismiss();
		mCtx = null;
	}
}
