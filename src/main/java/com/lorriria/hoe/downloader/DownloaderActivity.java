/*
 * Decides at startup whether the expansion files still need downloading and, if they do, shows the
 * download as one line of text until the game can start. onCreate asks DownloaderClientMarshaller
 * to start DownloaderService; when nothing is needed it calls startGame at once and never creates
 * the client stub or the text view. Otherwise the stub is connected from onStart to onStop, and
 * the service reports through onDownloadStateChanged and onDownloadProgress, which write
 * statusText. Reaching STATE_COMPLETED hands over to HOEActivity and closes this screen.
 */
package com.lorriria.hoe.downloader;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IStub;
import com.lorriria.licensing.HOEActivity;

public class DownloaderActivity extends Activity implements IDownloaderClient {
    // the text of each download state, by its number
    private static final String[] STATE_TEXT = {
            "",
            "Waiting for download to start",
            "Looking for resources to download",
            "Connecting to the download server",
            "Downloading resources",
            "Download finished",
            "Download paused because no network is available",
            "Download paused",
            "Download paused because wifi is disabled",
            "Download paused because wifi is unavailable",
            "Download paused because wifi is disabled",
            "Download paused because wifi is unavailable",
            "Download paused because you are roaming",
            "Download paused: network setup failed",
            "Download paused because the external storage is unavailable",
            "Download failed because you may not have purchased this app",
            "Download failed because the resources could not be found",
            "Download failed because the external storage is full",
            "Download cancelled",
            "Download failed"
    };

    private IStub downloaderClientStub;
    private TextView statusText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The service is handed an intent that leads back to this same activity class.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, getClass()),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // On the no-download path onCreate returns before the stub and the view exist, so
        // downloaderClientStub stays null and onStart and onStop skip it.
        if (DownloaderClientMarshaller.startDownloadServiceIfRequired(this, pendingIntent, DownloaderService.class)
                == DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED) {
            startGame();
            return;
        }
        // The stub only delivers the service's callbacks while it is connected, which onStart does
        // each time the activity becomes visible.
        downloaderClientStub = DownloaderClientMarshaller.CreateStub(this, DownloaderService.class);
        statusText = new TextView(this);
        setContentView(statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (downloaderClientStub != null) {
            downloaderClientStub.connect(this);
        }
    }

    @Override
    protected void onStop() {
        if (downloaderClientStub != null) {
            downloaderClientStub.disconnect(this);
        }
        super.onStop();
    }

    @Override
    public void onDownloadStateChanged(int newState) {
        // STATE_COMPLETED starts the game instead of showing its text. Any other state is shown
        // only when it is 1 or more and below the table length, so 0 or an unknown number leaves
        // the text as it was.
        if (newState == STATE_COMPLETED) {
            startGame();
        } else if (newState > 0 && newState < STATE_TEXT.length) {
            statusText.setText(STATE_TEXT[newState]);
        }
    }

    @Override
    public void onDownloadProgress(DownloadProgressInfo progress) {
        // A zero total would divide by zero, so no percentage is shown until the total is known.
        if (progress.mOverallTotal > 0) {
            // Integer arithmetic truncates: 333 of 1000 gives 33300 / 1000 = 33, shown as
            // "Downloading resources: 33%".
            statusText.setText(STATE_TEXT[4] + ": " + progress.mOverallProgress * 100 / progress.mOverallTotal + "%");
        }
    }

    /**
     * finish() removes this screen so going back from the game does not return to the downloader.
     */
    private void startGame() {
        startActivity(new Intent(this, HOEActivity.class));
        finish();
    }
}
