/*
 * Shows the app's log file and offers two actions: email its text or delete the file. The file is
 * read once in onCreate, from a path made of the external cache directory plus the folder and file
 * names that ConnectedLogs gives. The text it reads is kept in logContent. onCreateView displays
 * that text, and one shared click handler sends each button to its action by view id.
 */
package app.com.lightwave.connected.ui.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import app.com.lightwave.connected.R;
import app.com.lightwave.connected.utils.ConnectedLogs;
import app.com.lightwave.connected.utils.SnackBarFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public class LogFragment extends SmartControlFragment {
    /**
     * Holds the file text as it was read in onCreate; neither the text view nor an email send
     * reads the file again.
     */
    private StringBuilder logContent;
    private File logFile;
    private TextView logTextView;
    private EditText recipientEmailEdit;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The path is the external cache directory, then the ConnectedLogs folder name, then its
        // file name, joined with "/".
        logFile = new File(getActivity().getExternalCacheDir() + "/" + ConnectedLogs.getInstance().getFolderName() + "/" + ConnectedLogs.getInstance().getFileName());
        logContent = readLogFile(logFile);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_log, container, false);

        logTextView = rootView.findViewById(R.id.logs_text_view);
        recipientEmailEdit = rootView.findViewById(R.id.recipient_email_edit_text);

        Button sendToButton = rootView.findViewById(R.id.send_to_recipient_button);
        Button resetLogFileButton = rootView.findViewById(R.id.reset_log_file_button);

        logTextView.setText(logContent.toString());

        addOnClickListener(sendToButton);
        addOnClickListener(resetLogFileButton);

        return rootView;
    }

    /**
     * Both buttons get the same kind of listener, and each one picks its action by comparing the
     * captured button's id. Any other view passed in gets a listener that does nothing.
     */
    public void addOnClickListener(View button) {
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (button.getId() == R.id.send_to_recipient_button) {
                    sendLogsByEmail(recipientEmailEdit.getText().toString());
                } else if (button.getId() == R.id.reset_log_file_button) {
                    resetLogFile();
                }
            }
        });
    }

    private void sendLogsByEmail(String recipientEmail) {
        // The ACTION_SEND intent carries the single recipient in an array and the whole log as
        // plain text in the body. The user picks the mail app.
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{recipientEmail});
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Connected logs");
        sendIntent.putExtra(Intent.EXTRA_TEXT, logContent.toString());
        startActivity(sendIntent);
    }

    private void resetLogFile() {
        // The text view and the snackbar only change when the file really was deleted; if delete()
        // fails, nothing on screen changes.
        if (logFile != null && logFile.delete()) {
            logTextView.setText(getResources().getString(R.string.no_logs));
            SnackBarFactory.getInstance().createSnackbar(getView(), "Log file has been deleted.", Color.GREEN, Color.WHITE).show();
        }
    }

    /**
     * Each line is read and "\n" is added after it, so the result always ends with a line break
     * when the file has any lines. If the file is missing or cannot be read, the exception is
     * printed and whatever text was read before it is returned, which is an empty builder for a
     * missing file.
     */
    private StringBuilder readLogFile(File file) {
        BufferedReader reader = null;
        StringBuilder text = new StringBuilder();
        try {
            reader = new BufferedReader(new FileReader(file));
            String line;
            while ((line = reader.readLine()) != null) {
                text.append(line).append("\n");
            }
            reader.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return text;
    }
}
