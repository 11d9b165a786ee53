package com.miravo.library.utility;

import android.content.Context;
import android.media.MediaRecorder;

import com.miravo.library.LocalModel;

import java.io.File;

/**
 * Records the microphone into a file (the talk-back message, the sample used to identify the station).
 * A thin wrapper around MediaRecorder whose methods throw no checked exceptions: a failure is logged and
 * leaves the recorder in the ERROR state, in which the remaining calls do nothing.
 */
public class AudioRecorder {

	//region * Attributes *

	private enum State { INITIALIZING, READY, RECORDING, STOPPED, RELEASED, ERROR }

	private MediaRecorder mMediaRecorder = null;
	private String mFilePath = null;
	/**
	 * mState gates every call: only INITIALIZING accepts an output file, prepare also needs a
	 * file, start needs READY and stop needs RECORDING. A call made in any other state is ignored.
	 */
	private State mState = State.INITIALIZING;

	//endregion

	/**
	 * Returns a new recorder. A recording is AAC in an MPEG-4 file (the ".mp4" files the app uploads).
	 */
	public static AudioRecorder getInstance(boolean compressed) {
		try { General.Log.v(String.valueOf(compressed)); } catch (Exception ex) {}

		return new AudioRecorder();
	}

	private AudioRecorder() {
		try {
			mMediaRecorder = new MediaRecorder();
			// If creating or configuring the MediaRecorder fails, the recorder starts in ERROR.
			// Every later call then does nothing except reset and release.
			configure();
		} catch (Exception ex) {
			error(ex);
		}
	}

	//region * Methods *

	private void configure() {
		// MediaRecorder requires this order: the source before the output format, and the format
		// before the encoder.
		mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
		mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
	}

	public void setOutputFile(String filePath) {
		try { General.Log.v(filePath); } catch (Exception ex) {}

		if (mState == State.INITIALIZING) {
			try {
				mFilePath = filePath;
				mMediaRecorder.setOutputFile(filePath);
			} catch (Exception ex) {
				error(ex);
			}
		}
	}

	public void prepare() {
		try { General.Log.v(); } catch (Exception ex) {}

		// Without an output file, prepare is skipped and the state stays INITIALIZING.
		if (mState == State.INITIALIZING && mFilePath != null) {
			try {
				mMediaRecorder.prepare();
				mState = State.READY;
			} catch (Exception ex) {
				error(ex);
			}
		}
	}

	public void start() {
		try { General.Log.v(); } catch (Exception ex) {}

		if (mState == State.READY) {
			try {
				mMediaRecorder.start();
				mState = State.RECORDING;
			} catch (Exception ex) {
				error(ex);
			}
		}
	}

	public void stop() {
		try { General.Log.v(); } catch (Exception ex) {}

		if (mState == State.RECORDING) {
			try {
				mMediaRecorder.stop();
				mState = State.STOPPED;
			} catch (Exception ex) {
				error(ex);
			}
		}
	}

	/**
	 * Returns the recorder to its initial state, keeping the source and format it was created with.
	 */
	public void reset() {
		try { General.Log.v(); } catch (Exception ex) {}

		if (mMediaRecorder != null) {
			try {
				mMediaRecorder.reset();
				// MediaRecorder.reset clears the source, format and encoder, so they are set again
				// here. The path is cleared, so setOutputFile must be called before the next
				// prepare. This also recovers from ERROR, because only the recorder's existence is
				// checked.
				configure();
				mFilePath = null;
				mState = State.INITIALIZING;
			} catch (Exception ex) {
				error(ex);
			}
		}
	}

	public void release() {
		try { General.Log.v(); } catch (Exception ex) {}

		// If this stop fails the state becomes ERROR, but the native recorder is still released.
		if (mState == State.RECORDING) {
			stop();
		}
		if (mMediaRecorder != null) {
			mMediaRecorder.release();
			mMediaRecorder = null;
		}
		// No method acts in RELEASED, and reset skips a null recorder, so a released instance
		// cannot be reused.
		mState = State.RELEASED;
	}

	private void error(Exception ex) {
		try { General.Log.e(ex.getMessage()); } catch (Exception e) {}

		mState = State.ERROR;
	}

	/**
	 * Deletes the recordings kept in the private audio cache.
	 */
	public static void trimPrivateCache(Context context) {
		try { General.Log.v(); } catch (Exception ex) {}

		trimCache(LocalModel.getPrivateAudioCacheDirectory(context));
	}

	/**
	 * Deletes the recordings kept in the shared audio cache.
	 */
	public static void trimSharedCache(Context context) {
		try { General.Log.v(); } catch (Exception ex) {}

		trimCache(LocalModel.getSharedAudioCacheDirectory(context));
	}

	private static void trimCache(File directory) {
		try {
			if (directory != null && directory.isDirectory()) {
				// Only plain files are deleted, and subdirectories are kept. Any exception,
				// including a null listing, ends the loop and is logged as a warning.
				for (File file : directory.listFiles()) {
					if (file.isFile()) {
						file.delete();
					}
				}
			}
		} catch (Exception ex) {
			try { General.Log.w(ex.getMessage()); } catch (Exception e) {}
		}
	}

	//endregion
}
