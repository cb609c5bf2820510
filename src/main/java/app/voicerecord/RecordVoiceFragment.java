/*
 * Lets the user record and replay up to four short voice clips, one per row (far left, left,
 * right, far right), and each row has a play button, a record/stop button and an enable switch.
 * Each click first points the shared selectedSlot at its row, record button and preference key,
 * and the play and record code then reads that slot to build the file path "/<key>.3gp" under the
 * app's files directory and the flag "<key>hasRecorded". Recording starts once microphone
 * permission is held, hides the other rows and runs a countdown on a Handler, and every stop path
 * goes through stopRecording. Switch states are saved in SharedPreferences "MyPreferences", but
 * only for slots that already have a recording. onActivityCreated must run after onViewCreated,
 * because restoreToggles uses the switches that bindViews looks up.
 */
package app.voicerecord;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import com.synolio.hotometerfree.R;

import dialogs.MessageDialog;

import androidx.core.content.ContextCompat;

public class RecordVoiceFragment extends Fragment {

    /**
     * Host activity, set only when it implements RecordingListener, and otherwise left null;
     * finishAndNotify calls it when Done is pressed.
     */
    private RecordingListener listener;

    /**
     * A new pool is built for each playback in playRecording and freed by releaseSoundPool, which
     * sets it back to null.
     */
    private SoundPool soundPool;
    /**
     * Set by startRecorder and released and nulled by stopRecording, so a non-null value means a
     * recorder is still held.
     */
    private MediaRecorder recorder;

    private View farLeftRow;
    private ImageView farLeftPlayButton;
    private ImageView farLeftRecordButton;
    private SwitchCompat farLeftToggle;

    private View leftRow;
    private ImageView leftPlayButton;
    private ImageView leftRecordButton;
    private SwitchCompat leftToggle;

    private View rightRow;
    private ImageView rightPlayButton;
    private ImageView rightRecordButton;
    private SwitchCompat rightToggle;

    private View farRightRow;
    private ImageView farRightPlayButton;
    private ImageView farRightRecordButton;
    private SwitchCompat farRightToggle;

    /**
     * Becomes true only after startRecorder succeeds; while true, play clicks are ignored and a
     * record click acts as stop.
     */
    private boolean isRecording = false;

    private TextView countdownText;

    /**
     * One holder shared by all four rows: every click handler overwrites it before playing or
     * recording, so the permission result, countdown and stop all act on the last clicked row; its
     * key stays null until the first click.
     */
    private RecordingSlot selectedSlot = new RecordingSlot();

    private SharedPreferences preferences;
    /**
     * Countdown value shown on screen; startRecording and stopRecording both set it to 10.
     */
    private int secondsLeft;
    private View rootView;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Kept for bindViews, which finds every row through it, so it must be set first.
        rootView = view;
        bindViews();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (getActivity() instanceof RecordingListener) {
            listener = (RecordingListener) getActivity();
        }

        // Loaded here rather than in onViewCreated, and restoreToggles right after it needs both
        // these preferences and the switches already bound.
        preferences = getActivity().getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);

        restoreToggles();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.frag_record_your_voice, container, false);
    }

    /**
     * Each key defaults to false; a setChecked that changes a switch also fires its listener, so a
     * restored true passes through saveToggleState, which writes back the same value when the slot
     * has a recording.
     */
    private void restoreToggles(){
        farRightToggle.setChecked(preferences.getBoolean("recordingFarRight", false));
        rightToggle.setChecked(preferences.getBoolean("recordingRight", false));
        leftToggle.setChecked(preferences.getBoolean("recordingLeft", false));
        farLeftToggle.setChecked(preferences.getBoolean("recordingFarLeft", false));
    }

    /**
     * The four rows share the same child ids (btnStopPlay, btnStopRecord, toggleSwitch, imgTitle),
     * so each child is looked up inside its own row view; looking them up on rootView would return
     * only the first match.
     */
    private void bindViews() {
        farLeftRow = rootView.findViewById(R.id.layout_far_left);
        farLeftPlayButton = farLeftRow.findViewById(R.id.btnStopPlay);
        farLeftRecordButton = farLeftRow.findViewById(R.id.btnStopRecord);
        farLeftToggle = farLeftRow.findViewById(R.id.toggleSwitch);
        ((ImageView) farLeftRow.findViewById(R.id.imgTitle)).setImageResource(R.drawable.img_far_left);
        farLeftPlayButton.setOnClickListener((view) -> onFarLeftPlayClicked(view));
        farLeftRecordButton.setOnClickListener((view -> onFarLeftRecordClicked(view)));
        farLeftToggle.setOnCheckedChangeListener((buttonView, isChecked) -> onFarLeftToggled(buttonView, isChecked));

        leftRow = rootView.findViewById(R.id.layout_left);
        ((ImageView) leftRow.findViewById(R.id.imgTitle)).setImageResource(R.drawable.img_left);
        leftPlayButton = leftRow.findViewById(R.id.btnStopPlay);
        leftRecordButton = leftRow.findViewById(R.id.btnStopRecord);
        leftToggle = leftRow.findViewById(R.id.toggleSwitch);
        leftPlayButton.setOnClickListener((view) -> onLeftPlayClicked(view));
        leftRecordButton.setOnClickListener((view -> onLeftRecordClicked(view)));
        leftToggle.setOnCheckedChangeListener((buttonView, isChecked) -> onLeftToggled(buttonView, isChecked));

        rightRow = rootView.findViewById(R.id.layout_right);
        ((ImageView) rightRow.findViewById(R.id.imgTitle)).setImageResource(R.drawable.img_right);
        rightPlayButton = rightRow.findViewById(R.id.btnStopPlay);
        rightRecordButton = rightRow.findViewById(R.id.btnStopRecord);
        rightToggle = rightRow.findViewById(R.id.toggleSwitch);
        rightPlayButton.setOnClickListener((view) -> onRightPlayClicked(view));
        rightRecordButton.setOnClickListener((view -> onRightRecordClicked(view)));
        rightToggle.setOnCheckedChangeListener((buttonView, isChecked) -> onRightToggled(buttonView, isChecked));

        farRightRow = rootView.findViewById(R.id.layout_far_right);
        ((ImageView) farRightRow.findViewById(R.id.imgTitle)).setImageResource(R.drawable.img_far_right);
        farRightPlayButton = farRightRow.findViewById(R.id.btnStopPlay);
        farRightRecordButton = farRightRow.findViewById(R.id.btnStopRecord);
        farRightToggle = farRightRow.findViewById(R.id.toggleSwitch);
        farRightPlayButton.setOnClickListener((view) -> onFarRightPlayClicked(view));
        farRightRecordButton.setOnClickListener((view -> onFarRightRecordClicked(view)));
        farRightToggle.setOnCheckedChangeListener((buttonView, isChecked) -> onFarRightToggled(buttonView, isChecked));

        rootView.findViewById(R.id.btnDone).setOnClickListener((view -> onDoneClicked(view)));
        countdownText = rootView.findViewById(R.id.txtCountdown);
    }

    private void onFarLeftPlayClicked(View view) {
        // The slot must be set before playSavedRecording, which takes the file name and the
        // recorded flag from its key.
        selectedSlot.update(farLeftRow, farLeftRecordButton, "recordingFarLeft");
        playSavedRecording();
    }

    private void onFarLeftRecordClicked(View view) {
        selectedSlot.update(farLeftRow, farLeftRecordButton,"recordingFarLeft");
        // Request code 0 means the microphone permission; onRequestPermissionsResult checks the
        // same code to resume recording.
        ensurePermissionThenRecord(0);
    }

    private void onFarRightRecordClicked(View view) {
        selectedSlot.update(farRightRow, farRightRecordButton, "recordingFarRight");
        ensurePermissionThenRecord(0);
    }

    private void onFarRightToggled(CompoundButton buttonView, boolean isChecked) {
        // The switch is passed along so saveToggleState can turn it back off when this slot has
        // nothing recorded.
        saveToggleState(farRightToggle, isChecked, "recordingFarRight");
    }

    private void onDoneClicked(View view) {
        finishAndNotify();
    }

    private void onFarLeftToggled(CompoundButton buttonView, boolean isChecked) {
        saveToggleState(farLeftToggle, isChecked, "recordingFarLeft");
    }

    private void onLeftPlayClicked(View view) {
        selectedSlot.update(leftRow, leftRecordButton, "recordingLeft");
        playSavedRecording();
    }

    private void onLeftRecordClicked(View view) {
        selectedSlot.update(leftRow, leftRecordButton, "recordingLeft");
        ensurePermissionThenRecord(0);
    }

    private void onLeftToggled(CompoundButton buttonView, boolean isChecked) {
        saveToggleState(leftToggle, isChecked, "recordingLeft");
    }

    private void onRightPlayClicked(View view) {
        selectedSlot.update(rightRow, rightRecordButton,"recordingRight");
        playSavedRecording();
    }

    private void onRightRecordClicked(View view) {
        selectedSlot.update(rightRow, rightRecordButton,"recordingRight");
        ensurePermissionThenRecord(0);
    }

    private void onRightToggled(CompoundButton buttonView, boolean isChecked) {
        saveToggleState(rightToggle, isChecked, "recordingRight");
    }

    private void onFarRightPlayClicked(View view) {
        selectedSlot.update(farRightRow, farRightRecordButton,"recordingFarRight");
        playSavedRecording();
    }

    /**
     * Mutable holder for the last clicked row, its record button and its preference key; every
     * field is null until update is first called.
     */
    private class RecordingSlot {
        private View row;
        private ImageView recordButton;
        private String key;

        ImageView getRecordButton() {
            return recordButton;
        }

        View getRow() {
            return row;
        }

        String getKey() {
            return key;
        }

        void update(View row, ImageView btnRecord, String key) {
            this.row = row;
            this.recordButton = btnRecord;
            this.key = key;
        }
    }

    /**
     * Only type 0 is handled, and it maps to RECORD_AUDIO; with the permission already held,
     * recording starts at once, and otherwise the request is asynchronous and recording resumes in
     * onRequestPermissionsResult.
     */
    private void ensurePermissionThenRecord(int type) {
        String permission = "";
        switch (type) {
            case 0:
                permission = Manifest.permission.RECORD_AUDIO;
                break;
        }
        if (ContextCompat.checkSelfPermission(getActivity(), permission) != PackageManager.PERMISSION_GRANTED) {
            // The fragment's own requestPermissions is used, so the result comes back to this
            // fragment with the same request code.
            requestPermissions(new String[]{permission}, type);
        } else if( type == 0)  {
            startRecording();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // A denied or cancelled request (an empty results array) does nothing; only the first
        // result is checked because only one permission is ever requested.
        if (!(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
            return;
        }
        switch (requestCode) {
            case 0:
                startRecording();
                break;
        }
    }

    private static void playSound(int src, SoundPool soundPool, int sampleId, int status) {
        // Plays at full volume on both channels, priority 0, no loop, at 1.6 times normal speed,
        // which also raises the pitch.
        soundPool.play(src, 1, 1, 0, 0, 1.6f);
    }



    /**
     * Puts every row back to its idle play and record icons, including the row that was just
     * active.
     */
    private void resetButtonImages() {
        farLeftPlayButton.setImageResource(R.drawable.img_play);
        leftPlayButton.setImageResource(R.drawable.img_play);
        rightPlayButton.setImageResource(R.drawable.img_play);
        farRightPlayButton.setImageResource(R.drawable.img_play);
        farLeftRecordButton.setImageResource(R.drawable.img_record);
        leftRecordButton.setImageResource(R.drawable.img_record);
        rightRecordButton.setImageResource(R.drawable.img_record);
        farRightRecordButton.setImageResource(R.drawable.img_record);
    }

    public static RecordVoiceFragment newInstance() {
        return new RecordVoiceFragment();
    }

    private void finishAndNotify() {
        // Stopping first means a recording still running is saved and its slot marked before the
        // host is told.
        stopRecording();
        listener.onRecordingFinished();
    }

    /**
     * A switch is saved only once "<key>hasRecorded" is true. Turning on the left switch before
     * any left recording finds the flag false with isChecked true, so the switch is reset and the
     * hint shown; that reset calls back in with isChecked false, which matches neither branch.
     */
    private void saveToggleState(SwitchCompat toggle, boolean isChecked, String key) {
        if( preferences.getBoolean(key+"hasRecorded", false)){
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean(key, isChecked);
            editor.apply();
        }else if (isChecked) {
            toggle.setChecked(false);
            showHint();
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void playRecording(String filename) {
        // Any recording is stopped and the previous pool freed, so each playback starts with a
        // fresh pool.
        stopRecording();
        releaseSoundPool();
        // The builder form of SoundPool exists from API 21; older devices use the constructor with
        // up to 5 streams on the music stream.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            AudioAttributes audioAttrib = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_GAME).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build();
            soundPool = new SoundPool.Builder().setAudioAttributes(audioAttrib).build();
        }else{
            soundPool = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
        }
        // The path is the files directory plus "/<key>.3gp", the same path startRecorder writes
        // to; load returns a sample id before the sample is ready.
        int src = soundPool.load(getActivity().getFilesDir() + filename, 0);
        // The returned id src is captured so the completion callback plays this sample.
        soundPool.setOnLoadCompleteListener((sp, sampleId, status) -> playSound(src, sp, sampleId, status));
    }

    private void playSavedRecording() {
        if (isRecording) {
            return;
        }

        // For the left row this checks "recordingLefthasRecorded" and, if it is set, plays
        // "/recordingLeft.3gp".
        if( preferences.getBoolean(selectedSlot.getKey()+"hasRecorded", false)){
            playRecording("/" + selectedSlot.getKey() + ".3gp");
        }else{
            showHint();
        }
    }

    private void startRecording() {
        // The record button doubles as stop: a second press while recording stops and saves.
        if (isRecording) {
            stopRecording();
        } else {
            secondsLeft = 10;

            // The first tick is queued before the recorder starts; if the start fails,
            // stopRecording removes it.
            countdownHandler.sendMessageDelayed(new Message(), 1000);
            // All rows are hidden, and only the selected row is shown again below, so during
            // recording its stop button is the only one on screen.
            setRowsVisible(false);
            if (!startRecorder("/" + selectedSlot.getKey() + ".3gp")) {
                // Nothing records: stopRecording frees the recorder and brings the rows back.
                stopRecording();
                return;
            }
            isRecording = true;
            countdownText.setVisibility(View.VISIBLE);
            countdownText.setText("Recording\n" + secondsLeft);
            selectedSlot.getRow().setVisibility(View.VISIBLE);
            selectedSlot.getRecordButton().setImageResource(R.drawable.img_stop);
        }
    }

    /**
     * Setters run in the order MediaRecorder requires: source, format, output file, encoder, then
     * prepare and start. The output is an MPEG-4 container with AMR-NB audio, whatever the file
     * extension. On any exception it returns false and leaves recorder set, so the caller's
     * stopRecording releases it.
     */
    private boolean startRecorder(String file) {
        try {
            recorder = new MediaRecorder();
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setOutputFile(getActivity().getFilesDir() + file);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            recorder.prepare();
            recorder.start();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * GONE, not INVISIBLE, so hidden rows also give up their space.
     */
    private void setRowsVisible(boolean rowsVisible) {
        farLeftRow.setVisibility(rowsVisible ? View.VISIBLE : View.GONE);
        leftRow.setVisibility(rowsVisible ? View.VISIBLE : View.GONE);
        rightRow.setVisibility(rowsVisible ? View.VISIBLE : View.GONE);
        farRightRow.setVisibility(rowsVisible ? View.VISIBLE : View.GONE);
    }

    // Ticks once per second while recording and stops when the countdown runs out.
    private Handler countdownHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message)
        {
            // Starting from 10, ticks show 9 down to 0 and keep going while the value is at least
            // 0; the eleventh tick, about 11 seconds in, reaches -1 and stops the recording.
            secondsLeft--;
            countdownText.setText("Recording\n" + secondsLeft);

            // stopRecording removes the queued tick, which ends the chain of delayed messages.
            if (secondsLeft >= 0 && isRecording) {
                countdownHandler.sendMessageDelayed(new Message(), 1000);
            } else {
                stopRecording();
            }
            // Returning false lets the Handler's own handleMessage run as well, which does nothing
            // because the Handler is not subclassed.
            return false;
        }
    });

    private void showHint() {
        // Used both when playing an empty slot and when switching on a slot that has no recording.
        new MessageDialog(getActivity(), "Record your voice first by pressing the red round button. Press the black square stop button when you have finished recording.");
    }

    /**
     * Any exception from release is ignored so cleanup can continue.
     */
    private void releaseSoundPool() {
        try {
            if (soundPool != null) {
                soundPool.release();
                soundPool = null;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Every stop path ends here (play, done, countdown end, failed start, destroy), so it must cope
     * with no active recorder. Exceptions from stop() are swallowed so the UI reset below still
     * runs, and only a recording that ran and stopped cleanly marks its slot as recorded.
     */
    private void stopRecording() {
        // The pending countdown tick is cleared first so no tick can run after the reset below.
        countdownHandler.removeCallbacksAndMessages(null);
        boolean recorded = false;
        try {
            if (recorder != null) {
                recorder.stop();
                recorded = isRecording;
            }
        } catch (Exception e) {
        } finally {
            if (recorder != null) {
                recorder.release();
                recorder = null;
            }
        }
        // A null key means no row was ever clicked, so there is no flag to set.
        if(recorded && selectedSlot.getKey() != null) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean(selectedSlot.getKey() + "hasRecorded", true);
            editor.apply();
        }
        if(selectedSlot.getRecordButton() != null)
            selectedSlot.getRecordButton().setImageResource(R.drawable.img_record);
        countdownText.setVisibility(View.GONE);
        secondsLeft = 10;
        setRowsVisible(true);
        isRecording = false;

        resetButtonImages();
    }

    /**
     * Implemented by the host activity, which is told when the user presses Done.
     */
    public interface RecordingListener {
        void onRecordingFinished();
    }

    @Override
    public void onDestroy() {
        // Both the recorder and the sound pool are freed so neither keeps the microphone or audio
        // resources once the fragment is gone.
        stopRecording();
        releaseSoundPool();

        super.onDestroy();
    }
}
