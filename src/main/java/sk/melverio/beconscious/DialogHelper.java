/*
 * Builds and shows themed AlertDialogs for an AppCompatActivity, each inflated from a layout
 * resource and styled with AppSettings.popupTheme. The how-to and legend dialogs show a fixed
 * layout with a Close button whose listener does nothing, so that button only dismisses. The other
 * public helpers all pass through showDialog with a layout, button text ids (0 means no button)
 * and optional Runnables that run on click. The warning, error and delete layouts also get
 * warning-coloured button text once the dialog is shown.
 */
package sk.melverio.beconscious;

import android.content.DialogInterface;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

public class DialogHelper {

    public static void showHowToDialog(final AppCompatActivity c) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(c, AppSettings.popupTheme);
        LayoutInflater layoutInflater = c.getLayoutInflater();
        // The view is inflated without a parent; setView below places it inside the dialog.
        View dialogLayout = layoutInflater.inflate(R.layout.dialoghelper_help_howto, null);

        dialogBuilder.setView(dialogLayout);
        // AlertDialog dismisses itself after a button click, so this empty listener gives a plain
        // Close button.
        DialogInterface.OnClickListener noButtonclick = new  DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
            }
        };

        dialogBuilder.setPositiveButton(c.getResources().
                getString(R.string.bt_close), noButtonclick);


        AlertDialog alertDialog = dialogBuilder.create();
        alertDialog.show();

    }

    /**
     * Passing 0 as the negative text id and null actions gives a single Close button that does
     * nothing but close the dialog.
     */
    public static void showHelpDialog(final AppCompatActivity c, final String title, final String message) {
        showDialog(c, title, message, R.layout.dialoghelper_help_rounded, R.string.bt_close,
                0,
                null,
                null);
    }


    /**
     * The action runs only when Continue is tapped; Cancel has a null action and just closes the
     * dialog.
     */
    public static void showContinueDialog(final AppCompatActivity c, final String title, final String message, final Runnable action) {
        showDialog(c, title, message, R.layout.dialoghelper_info_rounded, R.string.bt_continue,
                R.string.bt_cancel,
                action,
                null);
    }


    public static void showLegendDialog(final AppCompatActivity c) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(c, AppSettings.popupTheme);
        LayoutInflater layoutInflater = c.getLayoutInflater();
        View dialogLayout = layoutInflater.inflate(R.layout.dialoghelper_help_legend, null);

        dialogBuilder.setView(dialogLayout);
        // This no-op listener works the same way as the one in showHowToDialog: the click only
        // dismisses the dialog.
        DialogInterface.OnClickListener noButtonclick = new  DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
            }
        };

        dialogBuilder.setPositiveButton(c.getResources().
                getString(R.string.bt_close), noButtonclick);
        AlertDialog alertDialog = dialogBuilder.create();
        alertDialog.show();
    }


    public static void showInfoDialog(final AppCompatActivity c, final String title, final String message) {
        showDialog(c, title, message, R.layout.dialoghelper_info_rounded, R.string.bt_close,
                0,
                null,
                null);
    }



    /**
     * Delete is the positive button and Keep the negative one; the delete layout also makes
     * showDialog tint both buttons with the warning colour.
     */
    public static void showDeleteDialog(final AppCompatActivity c, final String title, final String message, final Runnable action) {
        showDialog(c, title, message, R.layout.dialoghelper_delete_rounded, R.string.bt_delete,
                R.string.bt_keep,
                action,null);
    }

    public static void showNewsDialog(final AppCompatActivity c) {
        // Both strings pass through Html.fromHtml in showDialog, so the news text may carry HTML
        // markup.
        showInfoDialog(c, c.getString(R.string.news_title), c.getString(R.string.news_history));
        }


    public static void showWarningDialog(final AppCompatActivity c, final String title, final String message) {
        showDialog(c, title, message, R.layout.dialoghelper_warning_rounded, R.string.bt_close,
                0,
                null,
                null);
    }

    public static void showErrorDialog(final AppCompatActivity c, final String title, final String message) {
        // This is the only caller of the non-rounded warning layout, and it gets the warning
        // button colour too.
        showDialog(c, title, message, R.layout.dialoghelper_warning, R.string.bt_close, 0, null, null);
    }



    public static void showDismissableDialog(final AppCompatActivity c, final String title, final String message, final Runnable action) {
        // Unlike showInfoDialog, Close here runs the action, but only on a tap; no cancel or
        // dismiss listener is set, so closing the dialog another way skips it.
        showDialog(c, title, message, R.layout.dialoghelper_info_rounded, R.string.bt_close,
                0,
                action,
                null);
    }



    /**  zobrazi dialog s danym layoutom; tlacidlo s textom 0 sa nezobrazi,
     *   prazdny nadpis alebo sprava sa skryje
     */
    private static void showDialog(final AppCompatActivity c, final String title, final String message,
                                   int layoutId,
                                   int positiveTextId,
                                   final int negativeTextId,
                                   final Runnable positiveAction,
                                   final Runnable negativeAction) {


        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(c, AppSettings.popupTheme);
        LayoutInflater layoutInflater = c.getLayoutInflater();
        View dialogLayout = layoutInflater.inflate(layoutId, null);


        dialogBuilder.setView(dialogLayout);

        // Every layout passed here must contain dialogHelperDialogTitle and
        // dialogHelperDialogMessage, because the result of findViewById is used without a null
        // check.
        TextView dTitle = dialogLayout.findViewById(R.id.dialogHelperDialogTitle);
        // Null and empty text both hide the view, so showWarningDialog(c, "", msg) shows only the
        // message; non-empty text is parsed as HTML.
        if ((title != null) && (!title.equals("")))
            dTitle.setText(Html.fromHtml(title));
        else
            dTitle.setVisibility(View.GONE);

        TextView dMessage = dialogLayout.findViewById(R.id.dialogHelperDialogMessage);
        if ((message != null) && (!message.equals("")))
            dMessage.setText(Html.fromHtml(message));
        else
            dMessage.setVisibility(View.GONE);

        // A positive id above 0 adds the button; callers pass 0 when they want no button.
        if (positiveTextId > 0){
            DialogInterface.OnClickListener clickListener = new  DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    if (positiveAction != null) {
                        // An exception from the action is caught and logged with its localized
                        // message, so it does not escape the click handler, and the dialog still
                        // closes.
                        try {
                            positiveAction.run();
                        } catch (Exception e) {
                            Logger.appendLog(c, e.getLocalizedMessage());
                        }
                    }
                }
            };

            dialogBuilder.setPositiveButton(c.getResources().
                    getString(positiveTextId), clickListener);
        }


        if (negativeTextId > 0) {
            // This listener mirrors the positive one; with a null negativeAction the click only
            // closes the dialog.
            DialogInterface.OnClickListener clickListener = new  DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    if (negativeAction != null) {
                        try {
                            negativeAction.run();
                        } catch (Exception e) {
                            Logger.appendLog(c, e.getLocalizedMessage());
                        }
                    }


                }
            };


            dialogBuilder.setNegativeButton(c.getResources().
                    getString(negativeTextId), clickListener);
        }

        AlertDialog alertDialog = dialogBuilder.create();

        // Buttons can be recoloured only after show, since getButton returns them once the dialog
        // is shown; that is why an OnShowListener is used.
        if ((layoutId == R.layout.dialoghelper_warning_rounded) ||
                (layoutId == R.layout.dialoghelper_warning) ||
                (layoutId == R.layout.dialoghelper_delete_rounded)) {
            alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface arg0) {
                    alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(c.getResources().getColor(R.color.color_warning));
                    // A negative button exists only for a non-zero id, so it is tinted only then;
                    // every caller using these three layouts passes a non-zero positive id.
                    if (negativeTextId > 0) {
                        alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(c.getResources().getColor(R.color.color_warning));
                    }
                }
            });
        }

        alertDialog.show();
    }



}
