/*
 * Lets the user choose between the "gig" and "et" methods by tapping one of two round photos, and
 * shows which one is active. A tap saves the method, sets a method-specific command, zeroes the
 * stored alarm time, re-sets the notification alarm, raises AppSettings.settingsChanged and
 * notifies the host activity through MethodChangeListener. On every resume the fragment looks up
 * its views, repaints the icons and attaches the click listeners, in that order. findViews must
 * run first because it sets rootView, and the other two steps do nothing while it is null. The
 * host is captured as the listener in onAttach only when it implements the interface, and it is
 * cleared in onDetach.
 */
package sk.melverio.beconscious;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import de.hdodenhof.circleimageview.CircleImageView;

public class SetMethodFragment extends Fragment {

    /**
     * Host activity to notify after a change; null when the host does not implement
     * MethodChangeListener, and after detach.
     */
    private MethodChangeListener listener;

    /**
     * getView() returns null until onCreateView has produced a view, so the widget fields stay
     * unset and every later step is skipped through its rootView check.
     */
    private void findViews() {
        rootView = getView();
        if (rootView != null) {
            gigPhotoView = rootView.findViewById(R.id.ivSetMethodPhotoGig1);
            etPhotoView = rootView.findViewById(R.id.ivSetMethodPhotoEt1);
            helpButton = rootView.findViewById(R.id.ivHelpButton1);
            borderColourLabel = rootView.findViewById(R.id.tvSetMethodBorderColour);

        }
    }

    private void setListeners(){

        if (rootView != null) {

            // The gig choice stores "gig", logs it, switches the command to "STOP", sets the alarm
            // time to 0, calls setNotificationAlarm with true and marks the settings as changed
            // before it notifies the host; the icons are not repainted here.
            gigPhotoView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppSettings.setMethod(getContext(), "gig");
                    Logger.appendLog(getContext(), "Method was changed to gig");
                    AppSettings.setCommand(getContext(), "STOP");
                    AppSettings.setAlarmTime(getContext(), 0L);
                    NotificationAlarm.setNotificationAlarm(getContext(), true);
                    AppSettings.settingsChanged = true;
                    notifyMethodChanged();
                }
            });

            // Same sequence as the gig listener, except that the method is "et" and the command
            // becomes "HEREANDNOW".
            etPhotoView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppSettings.setMethod(getContext(), "et");
                    Logger.appendLog(getContext(), "Method was changed to et");
                    AppSettings.setCommand(getContext(), "HEREANDNOW");
                    AppSettings.setAlarmTime(getContext(), 0L);
                    NotificationAlarm.setNotificationAlarm(getContext(), true);
                    AppSettings.settingsChanged = true;
                    notifyMethodChanged();
                }
            });

            // Opens the help dialog with this screen's title and explanatory text; it casts the
            // activity, so the host must be an AppCompatActivity.
            helpButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String title = getActivity().getResources().getString(R.string.settings_title_choose_method);
                    String message = getActivity().getResources().getString(R.string.help_message_choose_method);
                    DialogHelper.showHelpDialog((AppCompatActivity) getActivity(), title, message);
                }
            });
        }
    }

    /**
     * Set by findViews; borderColourLabel is only read for its text colour, which is used as the
     * highlight border of the selected photo.
     */
    CircleImageView gigPhotoView;
    CircleImageView etPhotoView;
    ImageView helpButton;
    TextView borderColourLabel;

    View rootView;

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    /**
     * findViews must come before updateIcons and setListeners, because both use the fields it
     * fills.
     */
    @Override
    public void onResume() {
        super.onResume();
        findViews();
        updateIcons();
        setListeners();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_set_method, container, false);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement the interface gets a null listener, so later method
        // changes notify nobody.
        if (context instanceof MethodChangeListener) {
            this.listener = (MethodChangeListener) context;
        } else {
            this.listener = null;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Does nothing without a listener, for example after onDetach.
     */
    public void notifyMethodChanged() {
        if (this.listener != null) {
            this.listener.onMethodChanged();
        }
    }

    public interface MethodChangeListener {
        void onMethodChanged();
    }

    /**
     * Reads the static AppSettings.method. The selected method gets a colour photo and a border in
     * the label's text colour, and the other gets a black-and-white photo with a transparent
     * border; any value other than "gig" is drawn as et.
     */
    void updateIcons() {
        if (rootView != null) {

            if (AppSettings.method.equals("gig")) {

                gigPhotoView.setImageDrawable(getResources().getDrawable(R.drawable.gig_colour));
                gigPhotoView.setBorderColor(borderColourLabel.getCurrentTextColor());

                etPhotoView.setImageDrawable(getResources().getDrawable(R.drawable.et_bw));
                etPhotoView.setBorderColor(getResources().getColor(R.color.transparent_color));

            } else {
                gigPhotoView.setImageDrawable(getResources().getDrawable(R.drawable.gig_bw));
                gigPhotoView.setBorderColor(getResources().getColor(R.color.transparent_color));

                etPhotoView.setImageDrawable(getResources().getDrawable(R.drawable.et_colour));
                etPhotoView.setBorderColor(borderColourLabel.getCurrentTextColor());
            }

        }
    }

}
