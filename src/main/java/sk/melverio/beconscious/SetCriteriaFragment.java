/*
 * Shows the saved evaluation criteria as a list and lets the user change them in a multi-choice
 * dialog. The criteria are kept as a bitmask in AppSettings.evaluationCriteria, with one bit for
 * each entry of a fixed list of labels. On each resume the fragment looks up its views, sets the
 * label, shows the saved mask and attaches the button listeners. When the dialog's confirm button
 * is pressed, the ticked items are packed back into a mask, saved through AppSettings and shown
 * again.
 */
package sk.melverio.beconscious;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

public class SetCriteriaFragment extends Fragment 
{
	View rootView;
	TextView labelTextView;
	TextView criteriaTextView;
	Button  setCriteriaButton;
	ImageView helpButton;

	/**
	 * Each bit i of criteria selects entry i of the list, so bit 0 is the observer and bit 10 the
	 * stimuli; e.g. 5 (binary 101) lists the first and third entries.
	 */
	private void updateCriteriaText(int criteria)
	{
		StringBuilder text = new StringBuilder();
		
		// The order here must match the list in showCriteriaDialog and the bit layout stored in
		// AppSettings.evaluationCriteria.
		CharSequence[] evaluatecriteria = new CharSequence[] 
				{ 	getString(R.string.evaluate_title_observer).toLowerCase(),
					getString(R.string.evaluate_title_innerbody).toLowerCase(),
					getString(R.string.evaluate_title_sense).toLowerCase(), 
					getString(R.string.evaluate_title_timeline).toLowerCase(),
					getString(R.string.evaluate_title_energy).toLowerCase(), 
					getString(R.string.evaluate_title_center).toLowerCase(), 
					getString(R.string.evaluate_title_thoughts).toLowerCase(),
					getString(R.string.evaluate_title_feelings).toLowerCase(), 
					getString(R.string.evaluate_title_currentactivity).toLowerCase(),
					getString(R.string.evaluate_title_note).toLowerCase(),
					getString(R.string.evaluate_title_stimuli).toLowerCase()
				};
		
	    for (int i=0; i<evaluatecriteria.length;i++) 
		{
	    	// The test is true when bit i is set, so the entries are added in list order with one
	    	// per line.
	    	if ( (criteria&(1<<i))!=0) { text.append(evaluatecriteria[i]); text.append("\n"); }
	    }

	    // The trailing newline is removed; when no bit is set the text shows "---" instead.
	    if (text.length()>0){text.delete(text.length()-1, text.length());}else{text.append("---");}
	    
		criteriaTextView.setText(text.toString());
	}
	
	private void bindViews()
	{
		// getView is null before onCreateView or after the view is destroyed, so the other helpers
		// check rootView before using any widget.
		rootView=getView();
		
		if (rootView!=null) 
		{
			labelTextView = rootView.findViewById(R.id.tvSetCriteriaLabel1);
			criteriaTextView = rootView.findViewById(R.id.tvSetCriteriaText);
			setCriteriaButton = rootView.findViewById(R.id.btSetCriteriaSetCriteria);
			helpButton = rootView.findViewById(R.id.ivHelpButton1);
		}
	}
	private void applyTitle()
	{
		if (rootView!=null)
		{
			labelTextView.setText(getResources().getString(R.string.settings_title_set_criteria));
		}
	}
	
	private void setListeners()
	{
		if (rootView!=null) 
		{

			setCriteriaButton.setOnClickListener(new View.OnClickListener() 
			{
	        	@Override
	        	public void onClick(View v) 
	        	{
	        		showCriteriaDialog();
	        	}
			});

			helpButton.setOnClickListener(new View.OnClickListener() 
			{
	        	@Override
	        	public void onClick(View v) 
	        	{
	        		String windowTitle =getActivity().getResources().getString(R.string.settings_title_set_criteria);
	        		String helpMessage =getActivity().getResources().getString(R.string.help_message_criteria);
	        		DialogHelper.showHelpDialog((AppCompatActivity)getActivity(), windowTitle, helpMessage);
	        		
	        	}
			});
		}
	}
	
	private void showSavedCriteria()
	{
		updateCriteriaText(AppSettings.evaluationCriteria);
	}
	
	@Override
	public void onResume() 
	{
		super.onResume();
		
        // The views are looked up again on every resume, so the fields always match the current
        // view hierarchy.
        bindViews();
        applyTitle();
        showSavedCriteria();
        // setOnClickListener replaces the previous listener, so resuming repeatedly does not stack
        // click handlers.
        setListeners();
	}
	
	 @Override
	 public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	 {
	        // Inflate the layout for this fragment
	        return inflater.inflate(R.layout.fragment_set_criteria, container, false);
	 }

		public void showCriteriaDialog()
		{
			// These labels must stay in the same order as in updateCriteriaText, because each
			// index is a bit position in the saved mask.
			CharSequence[] evaluatecriteria = new CharSequence[] 
				{ 	getString(R.string.evaluate_title_observer).toLowerCase(),
					getString(R.string.evaluate_title_innerbody).toLowerCase(),
					getString(R.string.evaluate_title_sense).toLowerCase(), 
					getString(R.string.evaluate_title_timeline).toLowerCase(),
					getString(R.string.evaluate_title_energy).toLowerCase(), 
					getString(R.string.evaluate_title_center).toLowerCase(), 
					getString(R.string.evaluate_title_thoughts).toLowerCase(),
					getString(R.string.evaluate_title_feelings).toLowerCase(), 
					getString(R.string.evaluate_title_currentactivity).toLowerCase(),
					getString(R.string.evaluate_title_note).toLowerCase(),
					getString(R.string.evaluate_title_stimuli).toLowerCase()
				};

			// The array is final so that the listeners can update it. Only the confirm button
			// writes it back, so cancelling discards any changes.
			final boolean[] checked = new boolean[evaluatecriteria.length];
			
		    for (int i=0; i<evaluatecriteria.length;i++) 
			{
		    	// In Java the << operator binds tighter than &, so this tests bit i of the saved
		    	// mask.
		    	checked[i] = ((AppSettings.evaluationCriteria & 1<<i)!=0);
		    }
		    
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),AppSettings.popupTheme);
			builder.setTitle(getString(R.string.evaluate_dialog_criteria_title));
			
			builder.setMultiChoiceItems(evaluatecriteria, checked, new DialogInterface.OnMultiChoiceClickListener() 
			{
			    public void onClick(DialogInterface dialog, int which, boolean isChecked) 
			    {
			    	checked[which] = isChecked;
			    }
			});
	
			builder.setPositiveButton(getString(R.string.bt_set), new DialogInterface.OnClickListener() 
			{
		           public void onClick(DialogInterface dialog, int id) 
		           {
		        	int s = 0;
					// The ticked items are packed back into a mask; for example, ticking the first
					// and third items gives 1 | 4 = 5.
					for (int i=0; i<evaluatecriteria.length;i++) if (checked[i]) { s|=(1<<i); }

					AppSettings.saveEvaluationCriteria(getActivity(), s);
					// The list is redrawn from the new mask at once, without reading the setting
					// back.
					updateCriteriaText(s);
		    		
		    		// After saving, an informational dialog appears whenever AppSettings reports
		    		// pattern criteria as disabled.
		    		if (!AppSettings.arePatternCriteriaEnabled())
		    		{
		    			DialogHelper.showInfoDialog((AppCompatActivity)getActivity(),"", getResources().getString(R.string.info_message_pattern_criteria_disabled));
		    		}
		           }
			});
		       
		    builder.setNegativeButton(getString(R.string.bt_cancel), new DialogInterface.OnClickListener() 
		    {
		           // The empty handler only closes the dialog, leaving the saved mask as it was.
		           public void onClick(DialogInterface dialog, int which) {
		           }
		    });
		       
		    builder.create().show(); 
		    
		}
}
