/*
 * Shows a dialog that cannot be cancelled and runs speech recognition again and again, joining
 * each recognized phrase into one text that is handed to a SpeechListener when the user presses
 * stop or a fatal recognizer error occurs. newInstance puts the title and stop-button text in the
 * arguments and sets the listener directly on the fragment. onResume creates the recognizer and
 * starts listening, and onPause stops and destroys it. The recognizer callbacks forward audio
 * levels to SpeechProgressView. Each result is appended to recognizedText, and listening then
 * restarts. onError either restarts listening or ends the dialog through sendResult.
 */
package com.solrafen.snappii.speechtotext;

import android.Manifest;
import android.app.DialogFragment;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;

public class SpeechToTextDialogFragment extends DialogFragment implements RecognitionListener, View.OnClickListener {
    public static final String TAG = SpeechToTextDialogFragment.class.getSimpleName();

    private SpeechListener listener;
    private SpeechProgressView speechProgressView;
    private SpeechRecognizer speechRecognizer;
    /**
     * Null until the first non-empty result; later results are added after one space, so "hello"
     * then "world" gives "hello world". It is never reset, so text survives a pause and resume.
     */
    private String recognizedText;


    /**
     * Not cancelable, so only the stop button or an error that stops listening closes the dialog;
     * the listener is set on the fragment itself rather than in the arguments bundle.
     */
    public static SpeechToTextDialogFragment newInstance(String title, String stop, SpeechListener listener) {
        SpeechToTextDialogFragment fragment = new SpeechToTextDialogFragment();
        fragment.setCancelable(false);
        fragment.setListener(listener);

        Bundle bundle = new Bundle();
        bundle.putString("speech_title", title);
        bundle.putString("text_stop", stop);
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.speech_to_text_picker, container);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

        Bundle args = getArguments();
        String title = args.getString("speech_title");
        String textStop = args.getString("text_stop");


        // A given title is shown and made visible; with no title but a stop text, the stop text
        // goes into the title view without changing its visibility.
        if (title != null) {
            TextView titleText = (TextView) view.findViewById(R.id.speech_title);
            titleText.setText(title);
            titleText.setVisibility(View.VISIBLE);
        }

        if (textStop != null && title == null) {
            TextView titleText = (TextView) view.findViewById(R.id.speech_title);
            titleText.setText(textStop);
        }

        speechProgressView = (SpeechProgressView) view.findViewById(R.id.recognition_view);

        Button stopButton = (Button) view.findViewById(R.id.speech_stop);
        stopButton.setOnClickListener(this);
        if (textStop != null)
            stopButton.setText(textStop);
    }

    @Override
    public void onResume() {
        // Without RECORD_AUDIO granted, no recognizer is created and nothing starts; the stop
        // button then reports nothing unless text was already collected.
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            speechRecognizer = SpeechRecognizer.createSpeechRecognizer(getActivity());
            speechRecognizer.setRecognitionListener(SpeechToTextDialogFragment.this);
            startRecognition();
        }
        super.onResume();
    }

    @Override
    public void onPause() {
        // The recognizer is fully released on every pause and a new one is built in onResume,
        // which starts a fresh listening session.
        speechProgressView.stop();
        if (speechRecognizer != null) {
            speechRecognizer.stopListening();
            speechRecognizer.cancel();
            speechRecognizer.destroy();
        }
        speechRecognizer = null;
        super.onPause();
    }

    @Override
    public void onClick(View v) {
        // sendResult gets a null error here, so the listener hears onSuccess only if some text was
        // recognized; otherwise no callback is made before dismissing.
        if (R.id.speech_stop == v.getId()) {
            sendResult(null);
            dismiss();
        }
    }

    /**
     * Called only from onResume; restarts after results and errors call startVoiceRecognition
     * directly, so play() runs once per resume.
     */
    private void startRecognition() {
        startVoiceRecognition();
        speechProgressView.play();
    }

    /**
     * Needs speechRecognizer to be non-null; asks for free-form speech in the default locale, with
     * a 5000 ms silence length for a possibly complete utterance.
     */
    private void startVoiceRecognition() {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, getActivity().getPackageName());
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_POSSIBLY_COMPLETE_SILENCE_LENGTH_MILLIS, 5000);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault());

        speechRecognizer.startListening(intent);
    }

    @Override
    public void onReadyForSpeech(Bundle params) {

    }

    @Override
    public void onBeginningOfSpeech() {
        speechProgressView.onBeginningOfSpeech();
    }

    @Override
    public void onRmsChanged(float rmsdB) {
        speechProgressView.onRmsChanged(rmsdB);
    }

    @Override
    public void onBufferReceived(byte[] buffer) {

    }

    @Override
    public void onEndOfSpeech() {
        speechProgressView.onEndOfSpeech();
    }

    @Override
    public void onError(int errorCode) {
        String errorMessage;
        // Errors not flagged here are treated as transient and listening restarts
        boolean needToStopListening = false;
        // ERROR_CLIENT, ERROR_INSUFFICIENT_PERMISSIONS and ERROR_SPEECH_TIMEOUT end the dialog;
        // every other code, including unknown ones, restarts. For example, ERROR_NO_MATCH cancels
        // and listens again, while ERROR_SPEECH_TIMEOUT sends "No speech input", which is reported
        // as success instead if text was already collected.
        switch (errorCode) {
            case SpeechRecognizer.ERROR_AUDIO:
                errorMessage = "Audio recording error";
                break;
            case SpeechRecognizer.ERROR_CLIENT:
                errorMessage = "Client side error";
                needToStopListening = true;
                break;
            case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS:
                errorMessage = "Insufficient permissions";
                needToStopListening = true;
                break;
            case SpeechRecognizer.ERROR_NETWORK:
                errorMessage = "Network error";
                break;
            case SpeechRecognizer.ERROR_NETWORK_TIMEOUT:
                errorMessage = "Network timeout";
                break;
            case SpeechRecognizer.ERROR_NO_MATCH:
                errorMessage = "No match";
                break;
            case SpeechRecognizer.ERROR_RECOGNIZER_BUSY:
                errorMessage = "RecognitionService busy";
                break;
            case SpeechRecognizer.ERROR_SERVER:
                errorMessage = "error from server";
                break;
            case SpeechRecognizer.ERROR_SPEECH_TIMEOUT:
                errorMessage = "No speech input";
                needToStopListening = true;
                break;
            default:
                errorMessage = "Not recognised";
                break;
        }

        Log.d(TAG, "code = " + errorCode + ", message = " + errorMessage);

        if (needToStopListening) {
            sendResult(errorMessage);
            dismiss();

        } else {
            // The current session is cancelled before a new one is started on the same recognizer.
            speechRecognizer.cancel();
            startVoiceRecognition();
        }

    }

    @Override
    public void onPartialResults(Bundle partialResults) {

    }

    @Override
    public void onEvent(int eventType, Bundle params) {

    }

    @Override
    public void onResults(Bundle results) {
        // Only the first entry, the top hypothesis, is used; the others are ignored.
        ArrayList<String> result = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);

        String text = null;
        if (result != null)
            text = result.get(0);

        if (text != null && !text.isEmpty()) {
            if (recognizedText != null)
                recognizedText += " " + text;
            else
                recognizedText = text;

        }

        // Listening restarts after every result, so dictation continues until stop or a fatal
        // error.
        startVoiceRecognition();
    }

    /**
     * Collected text takes priority: if any exists, onSuccess is called and the error message is
     * dropped. With no listener, nothing is reported.
     */
    private void sendResult(String error) {
        if (listener == null)
            return;
        if (recognizedText != null)
            listener.onSuccess(recognizedText);
        else if (error != null)
            listener.onError(error);
    }

    private void setListener(SpeechListener listener) {
        this.listener = listener;
    }

    /**
     * Each sendResult call gives the implementer at most one of these two callbacks.
     */
    public interface SpeechListener {

        void onSuccess(String text);

        void onError(String message);

    }
}
