/*
 * Records audio into a file for a fixed time on the background thread, reporting elapsed seconds
 * while it runs and a Boolean to onRecord when done. params carry the retry count, the duration in
 * milliseconds and the output path. The recorder is created in startRecording and released in
 * stopRecording, which must follow it.
 */
package com.miravo.library.task;

import com.miravo.library.Iadapter.IRecordAudioCallback;
import com.miravo.library.utility.AudioRecorder;
import com.miravo.library.utility.General;

public class RecordTask extends ClipTask<Boolean> {
	
	protected IRecordAudioCallback mRecordListener = null;
	private int mDuration;
	private String mAudioFile;
	private AudioRecorder mRecorder = null;
	
	public RecordTask(IRecordAudioCallback listener) {
		mRecordListener = listener;
	}

	@Override
    protected Boolean doInBackground(String... params) {
		super.doInBackground(params);

		try { General.Log.v(); } catch (Exception e) {}
		
		// A non-numeric duration throws here, before the try, so it never reaches onException.
		mDuration = Integer.valueOf(params[1]);
		mAudioFile = params[2];
		
		Boolean response = null;
		try {
			long start = System.currentTimeMillis();
			long elapsed = System.currentTimeMillis() - start;
			
			startRecording();
			
			// Each pass publishes whole elapsed seconds and sleeps a thousandth of the duration:
			// for 10000 ms that is a 10 ms sleep, with progress values 0 through 9.
			while (elapsed < mDuration && !isCancelled()) {
				publishProgress((int) ((Long.valueOf(elapsed).intValue() / 1000f)));
				Thread.sleep(mDuration/1000);
				elapsed = System.currentTimeMillis() - start;
			}
			
			publishProgress(1000);
			stopRecording();
			
			response = true;
		} catch (InterruptedException e) {
			stopRecording();
			mRecordListener.onRecordCancelled();
		} catch (Exception e) {
			publishProgress(e);
		}
		
		return response;
    }

	private void startRecording() {
		try { General.Log.d(); } catch (Exception e) {}
		mRecorder = AudioRecorder.getInstance(true);
		mRecorder.setOutputFile(mAudioFile);
		mRecorder.prepare();
		mRecorder.start();
	}
	
	private void stopRecording() {
		try { General.Log.d(); } catch (Exception e) {}
		// stop, reset and release run in this order, and then the field is cleared so this
		// recorder instance is not touched again.
		mRecorder.stop();
		mRecorder.reset();
		mRecorder.release();
		mRecorder = null;
	}

	@Override
	protected void retry() throws Exception {
		try { General.Log.w(); } catch (Exception e) {}
		// Retrying checks only isRetryable, not isAuthorized.
		if (isRetryable()) {
			final RecordTask task = new RecordTask(mRecordListener);
			task.execute(String.valueOf(super.getRetryCount()), String.valueOf(mDuration), mAudioFile);
		}
	}

	@Override
	protected void onProgressUpdate(Object... progress) {
		try { General.Log.v(); } catch (Exception e) {}
		if (mRecordListener != null) {
			if (progress[0] instanceof Exception) {
				mRecordListener.onException(new Exception("", (Throwable) progress[0]));
			} else if (progress[0] instanceof Integer) {
				mRecordListener.onRecordProgress((Integer) progress[0]);
			}
		}
	}

	@Override
    protected void onPostExecute(Boolean response) {
		try { General.Log.v(); } catch (Exception e) {}
		if (mRecordListener != null)
			mRecordListener.onRecord(response);
    }
}
