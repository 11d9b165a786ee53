/*
 * Shows a splash image while the app's remote settings download, then hands over either to
 * MainActivity or to a replacement app. onCreate starts the settings request and the splash image
 * download. Whichever comes first, the downloaded image or a 500 ms fallback, starts a single
 * display timer. That timer polls flags set by onMAMSApplicationResult, repeats the request a
 * bounded number of times and finally finishes the activity. onPause then launches MainActivity
 * unless a replacement redirect was flagged, in which case a dialog offers the replacement app and
 * the activity finishes once the user acknowledges it.
 */
package com.miravo.clip.library.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.widget.ImageView;

import com.miravo.clip.library.R;
import com.miravo.library.Iadapter.IMAMSModelCallback;
import com.miravo.library.LocalModel;
import com.miravo.library.adapter.MAMSModelAdapter;
import com.miravo.library.utility.General;
import com.miravo.library.utility.IImageDownloaderCallback;
import com.miravo.library.utility.SmartImageDownloader;

import org.json.JSONException;
import org.json.JSONObject;

public class SplashActivity extends FragmentActivity implements IImageDownloaderCallback, IMAMSModelCallback
{
    ImageView mSplashView;
    Bitmap mDefaultSplash;

    /**
     * Set only by splashShowing, so the image callback and the 500 ms fallback start the display
     * timer once between them.
     */
    private boolean mSplashShown = false;
    private boolean mInitializeState = false;
    /**
     * Set by the first non-null settings result; the timer polls it to decide between waiting,
     * retrying and finishing.
     */
    private boolean mMAMSApplicationDownloaded = false;
    /**
     * Once true, the timer stops acting and onPause no longer opens MainActivity, leaving the exit
     * to the dialog paths.
     */
    private boolean mReplacementRedirect = false;
    long mTotalRetries = 0;
    /**
     * Counts extra requests after the first, so with 2 at most three requests are made.
     */
    long mMaxRetries = 2;
    /**
     * Overwritten in initializeState by the configured display time, and set to 0 before each
     * retry so the retry starts polling at once.
     */
    long mDelayMillis = 3000;

    @Override
    protected void onCreate(Bundle savedInstanceStatel)
    {
        super.onCreate(savedInstanceStatel);

        // Logging failures are swallowed so they can never interrupt startup.
        try { General.Log.v(); } catch (Exception ex) {}

        setContentView(R.layout.splash);

        mSplashView = (ImageView)findViewById(R.id.splash_image);

        LocalModel.getAdvertisingId();

        // Started before the splash so the request runs while the image is on screen.
        getMAMSApplication(this);

        initializeState();

        fetchSplash();
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        try { General.Log.v(); } catch (Exception ex) {}

        // onPause also runs after finish(), which is how the timer's finish hands over to
        // MainActivity; reusing getIntent keeps the launching intent's data and extras.
        if (!mReplacementRedirect)
        {
            Intent intent = getIntent();

            intent.setClass(this, MainActivity.class);
            intent.putExtra("initialize_state", mInitializeState);

            startActivity(intent);
        }
    }

    //region Private Methods
    protected void initializeState()
    {
        try { General.Log.v(); } catch (Exception ex) {}

        mDefaultSplash = SmartImageDownloader.decodeSampledBitmapFromResource(getResources(), R.drawable.splash, 639, 1136);
        // The setting is in seconds and defaults to "3", so it gives 3 * 1000 = 3000 ms; a
        // non-numeric value throws NumberFormatException.
        mDelayMillis = Long.parseLong(LocalModel.getMAMSSplashPageDisplayTime(String.valueOf(3))) * 1000;
    }

    private void fetchSplash()
    {
        try { General.Log.v(); } catch (Exception ex) {}

        // When the image is ready the downloader asks onShouldImageBeShown; showSplash covers the
        // case where it isn't ready within 500 ms.
        LocalModel.getSharedImageManager().download(LocalModel.getMAMSSplashPageURL(""), -1, -1, mSplashView, mDefaultSplash, this);

        showSplash();
    }

    private void showSplash()
    {
        try { General.Log.v(); } catch (Exception ex) {}

        new Handler().postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                try { General.Log.v(); } catch (Exception ex) {}

                // If the downloaded image already started the timer, this does nothing; otherwise
                // the bundled bitmap is shown and the timer starts here.
                if (!mSplashShown)
                {
                    splashShowing();

                    mSplashView.setImageBitmap(mDefaultSplash);
                }
            }
        }, 500);
    }

    private void splashShowing()
    {
        try { General.Log.v(); } catch (Exception ex) {}

        mSplashShown = true;

        new Handler().postDelayed(new Runnable()
        {
            // Held on this Runnable instance, so reposting this keeps counting, while each new
            // splashShowing call starts again from zero.
            long elapsed = 0;

            @Override
            public void run()
            {
                try { General.Log.v(); } catch (Exception ex) {}

                if (!mMAMSApplicationDownloaded)
                {
                    //Wait a maximum of X seconds for MAMS application to download
                    long timeout = 5000;
                    long sleepDuration = 500;

                    //Check again later: the download's result arrives on this same thread
                    if (!mReplacementRedirect && !mMAMSApplicationDownloaded && (elapsed < timeout))
                    {
                        elapsed += sleepDuration;

                        new Handler().postDelayed(this, sleepDuration);
                        return;
                    }
                }

                if (!mReplacementRedirect)
                {
                    // With 3000 ms display time and no result, the first check runs at 3 s and
                    // polls until 8 s; each of the two retries polls another 5 s, so finish()
                    // comes at about 18 s.
                    if (!mMAMSApplicationDownloaded && (mTotalRetries < mMaxRetries))
                    {
                        mTotalRetries++;
                        
                        // The retry needs no display delay, only a fresh request and a fresh
                        // polling window.
                        mDelayMillis = 0;

                        getMAMSApplication(SplashActivity.this);
                        splashShowing();
                    }
                    else
                    {
                        // Reached once settings arrived or retries ran out; finishing triggers
                        // onPause, which starts MainActivity.
                        finish();
                    }
                }
            }
        }, mDelayMillis);
    }
    //endregion

    //region Interface IImageDownloaderCallback Methods
    @Override
    public boolean onShouldImageBeShown(ImageView imageView)
    {
        try { General.Log.v(); } catch (Exception ex) {}

        // Returning true lets the downloaded image appear; false keeps the bundled image that the
        // fallback already showed.
        if (!mSplashShown)
        {
            splashShowing();

            return true;
        }
        else
        {
            return false;
        }
    }

    @Override
    public void onImageCached(Uri path, Bitmap image)
    {
        try { General.Log.v(); } catch (Exception ex) {}
    }
    //endregion

    //region Interface IMAMSModelCallback Methods
    public void getMAMSApplication(IMAMSModelCallback observer)
    {
        try { General.Log.v(); } catch (Exception ex) {}

        MAMSModelAdapter mamsModelAdapter = new MAMSModelAdapter(observer);

        // Each call builds a new adapter, so earlier requests may still answer; the guard in
        // onMAMSApplicationResult keeps only the first non-null result.
        mamsModelAdapter.get(LibraryActivity.resolveMAMSURL(getBaseContext(), getBaseContext().getResources().getString(R.string.applicationSettingsQuery)));
    }

    @Override
    public void onMAMSApplicationResult(String result)
    {
        try { General.Log.v(result); } catch (Exception ex) {}

        //One time operation
        if (!mMAMSApplicationDownloaded && (result != null))
        {
            // Passed on to MainActivity as the "initialize_state" extra from onPause.
            mInitializeState = LocalModel.setMAMSApplication(result);

            mMAMSApplicationDownloaded = true;

            try
            {
                // Malformed JSON throws here and skips the redirect checks, but the settings were
                // already stored and the downloaded flag set, so the timer proceeds to
                // MainActivity.
                JSONObject jsonMAMSApplication = new JSONObject(result);

                if (jsonMAMSApplication != null)
                {
                    final String replacementAppURL = LocalModel.getMAMSReplacementAppURL(null);

                    if (!TextUtils.isEmpty(replacementAppURL))
                    {
                        // Set before any dialog so the timer and onPause leave the activity to the
                        // redirect or replace path.
                        mReplacementRedirect = true;

                        final String replacementAppScheme = LocalModel.getMAMSReplacementAppScheme(null);

                        try
                        {
                            if (!TextUtils.isEmpty(replacementAppScheme))
                            {
                                // The scheme is first tried as a URI some installed app can view;
                                // failing that it is treated as a package name to launch.
                                final Intent redirectIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(replacementAppScheme));

                                if (redirectIntent.resolveActivity(getBaseContext().getPackageManager()) != null)
                                {
                                    redirect(redirectIntent);
                                }
                                else
                                {
                                    // A scheme equal to this app's own package shows no dialog.
                                    if (!getBaseContext().getPackageName().equals(replacementAppScheme))
                                    {
                                        final Intent intent = getBaseContext().getPackageManager().getLaunchIntentForPackage(replacementAppScheme);

                                        if (intent != null)
                                        {
                                            redirect(intent);
                                        }
                                        else
                                        {
                                            replace(replacementAppURL);
                                        }
                                    }
                                }
                            }
                            else
                            {
                                replace(replacementAppURL);
                            }
                        }
                        catch (Exception ex)
                        {
                            // Because mReplacementRedirect is already true, finishing here does
                            // not open MainActivity.
                            finish();
                        }
                    }
                }
            }
            catch (JSONException e)
            {
            }
        }
    }

    @Override
    public void onMAMSApplicationException(Exception ex)
    {
        // A failure only logs; the downloaded flag stays false, so the timer keeps polling and
        // retrying.
        try { General.Log.v(); } catch (Exception exc) {}
    }
    //endregion

    //region Special Case Methods
    private void replace(final String replacementAppURL)
    {
        try { General.Log.d(); } catch (Exception ex) {}

        final AlertDialog alertDialog = new AlertDialog.Builder(this).create();

        alertDialog.setMessage(getResources().getString(R.string.app_replace));
        alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, getResources().getString(R.string.action_ok), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                onReplace(alertDialog, replacementAppURL);
            }
        });
        // Cancelling with back is handled like OK, so the dialog can't be closed without leaving
        // for the store URL.
        alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                onReplace(alertDialog, replacementAppURL);
            }
        });
        alertDialog.show();
    }

    private void onReplace(AlertDialog alertDialog, String replacementAppURL)
    {
        try { General.Log.d(); } catch (Exception ex) {}

        alertDialog.dismiss();

        final Intent playStoreIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(replacementAppURL));

        // The URL opens only if some app can handle it; the activity finishes either way.
        if (playStoreIntent.resolveActivity(getPackageManager()) != null)
        {
            startActivity(playStoreIntent);
        }

        finish();
    }

    private void redirect(final Intent intent)
    {
        try { General.Log.d(); } catch (Exception ex) {}

        final AlertDialog alertDialog = new AlertDialog.Builder(this).create();

        alertDialog.setMessage(getResources().getString(R.string.app_redirect));
        alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, getResources().getString(R.string.action_ok), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                onRedirect(alertDialog, intent);
            }
        });
        // As in replace, cancelling still performs the redirect.
        alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                onRedirect(alertDialog, intent);
            }
        });
        alertDialog.show();
    }

    private void onRedirect(final AlertDialog alertDialog, final Intent intent)
    {
        try { General.Log.d(); } catch (Exception ex) {}

        alertDialog.dismiss();

        // No resolve check here, since both callers pass an intent that was already resolved or
        // returned by the package manager.
        startActivity(intent);
        finish();
    }
    //endregion
}
