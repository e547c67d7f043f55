/*
 * Shows one car document, either the insurance policy or the PUC certificate, chosen by the type
 * passed to newInstance and kept in the fragment arguments. On each resume it reloads the own-data
 * record, and populateData fills the title, thumbnail, teaser and expiry text from the car record.
 * Tapping the thumbnail opens the matching PDF in an external viewer. Editing the expiry opens a
 * date picker whose result comes back through onSendResult and is handed to
 * MyCarBaseFragment.processSendResult together with ownData; when that reports true, the screen is
 * repainted. The renew button either dials the only configured hotline or opens a picker when
 * several exist.
 */
package com.valtevex.appcore;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.valtevex.chowgule.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

public class MyCarDocumentsFragment extends MyHotlineMultiSelectFragment implements View.OnClickListener,
		MyPickerDialogFrag.onSendResultListener
{
	/**
	 * The two document kinds this screen can show. Every switch below handles only these values,
	 * so any other type leaves the renew button hidden and the text views as the layout defines
	 * them. That includes the default 0 when no arguments exist.
	 */
	public static final int DOCUMENT_TYPE_INSURANCE = 234;
	public static final int DOCUMENT_TYPE_PUC = 567;

	/**
	 * Request codes given to the date picker as its target request code. onSendResult receives
	 * them back to tell which expiry was set, and they must differ from the 528 used for the
	 * hotline picker.
	 */
	public static final int REQUEST_CODE_INSURANCE_SET_DATE = 17;
	public static final int REQUEST_CODE_PUC_SET_DATE = 23;

	/**
	 * Stores the type in the arguments Bundle rather than in a field, so it is restored when the
	 * system recreates the fragment; onCreate reads it back.
	 */
	public static MyCarDocumentsFragment newInstance(int documentType)
	{
		MyCarDocumentsFragment f = new MyCarDocumentsFragment();

		Bundle args = new Bundle();		
		args.putInt(DOC_TYPE_KEY, documentType);		
		f.setArguments(args);

		return f;
	}


	private static String TAG=MyCarDocumentsFragment.class.getSimpleName();

	private static String DOC_TYPE_KEY="document_type";
	
	private int currentDocument=0;

	TextView editExpiryButton;
	TextView renewButton;

	/**
	 * Own-data record, re-read on every onResume and passed to processSendResult when a picker
	 * returns.
	 */
	MyJSONData ownData;

	ImageView documentImage;
	TextView documentTitle;
	TextView documentTeaser; 
	TextView expiryDate; 
	TextView expiryRemark;

	/**
	 * Base file name of the stored document, without extension, set by populateData. Empty means
	 * no document is stored, and onClick then ignores thumbnail taps. The same name gets .pdf in
	 * getFilesDir and .jpg in getFileThumbsDir.
	 */
	String documentBaseName="";

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		Bundle args=getArguments();
		if(args!=null)
		{
			// Without arguments, currentDocument stays 0, which matches neither document type.
			currentDocument=args.getInt(DOC_TYPE_KEY);
		}
	}

	@Override
	public void onAttach(Activity activity) 
	{
		super.onAttach(activity);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		View v=inflater.inflate(R.layout.frag_mycar_documents, container, false);

		documentImage=(ImageView) v.findViewById(R.id.document_img);
		documentTitle=(TextView) v.findViewById(R.id.document_title);
		documentTeaser=(TextView) v.findViewById(R.id.document_teaser);
		expiryDate=(TextView) v.findViewById(R.id.date_tv);
		expiryRemark=(TextView) v.findViewById(R.id.remark_tv);

		editExpiryButton=(TextView) v.findViewById(R.id.edit_expiry_date);
		renewButton=(TextView) v.findViewById(R.id.renew_button);		

		// Both the thumbnail and the expiry button route to onClick, which dispatches on the view
		// id.
		editExpiryButton.setOnClickListener(this);
		documentImage.setOnClickListener(this);
		
		boolean hideRenewButton=true;

		switch(currentDocument)
		{
			case DOCUMENT_TYPE_INSURANCE:
			hideRenewButton="09000000001".equalsIgnoreCase("");
			break;
			
			case DOCUMENT_TYPE_PUC:
			hideRenewButton="09000000002".equalsIgnoreCase("");
			break;
		}

		// A shown renew button gets this fragment as its click listener. GONE also removes the
		// button from the layout, so it takes no space.
		if(!hideRenewButton)
		{
			renewButton.setVisibility(View.VISIBLE);
			renewButton.setOnClickListener(this);
		}
		else
		{
			renewButton.setVisibility(View.GONE);
		}
		
		return v;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		ownData=new MyJSONData(getSherlockActivity(), MyJSONData.TYPE_OWN);

		switch(currentDocument)
		{
			case DOCUMENT_TYPE_INSURANCE:
			tracker.send(GATrackerMaps.VIEW_MYCAR_DOCS_INSURANCE);
			break;
			
			case DOCUMENT_TYPE_PUC:
			tracker.send(GATrackerMaps.VIEW_MYCAR_DOCS_PUC);
			break;
		}

		// The expiry can only be edited once a car record file exists; without one the edit button
		// is hidden.
		if(MyJSONData.dataFileExists(getSherlockActivity(), MyJSONData.TYPE_CAR))
		{						
			editExpiryButton.setVisibility(View.VISIBLE);
		}
		else
		{
			editExpiryButton.setVisibility(View.GONE);
		}

		// Runs after the button visibility is decided; populateData changes only texts, images and
		// the teaser visibility, not these buttons' visibility.
		populateData();
	}

	@Override
	public void onClick(View v) 
	{
		switch(v.getId())
		{
		case R.id.document_img:
			
			switch(currentDocument)
			{
				case DOCUMENT_TYPE_INSURANCE:
				tracker.send(GATrackerMaps.EVENT_CAR_DOCS_INSURANCE_VIEW_DOC);
				break;
				
				case DOCUMENT_TYPE_PUC:
				tracker.send(GATrackerMaps.EVENT_CAR_DOCS_PUC_VIEW_DOC);
				break;
			}
			
			if(!documentBaseName.equalsIgnoreCase("")) //i.e, if document exists
			{
				Intent i = new Intent(Intent.ACTION_VIEW);
				// The PDF lives in the public Pictures subfolder returned by getFilesDir, named
				// documentBaseName plus .pdf.
				File f=new File(getFilesDir(), documentBaseName+".pdf");
				
				i.setDataAndType(Uri.fromFile(f), "application/pdf");
				
				// With no app able to view PDFs, startActivity throws ActivityNotFoundException,
				// which is turned into a toast instead of crashing.
				try {
					startActivity(i);
				} 
				catch (ActivityNotFoundException e) 
				{
					Toast.makeText(getSherlockActivity(), "Please install a PDF reader to view this file!", Toast.LENGTH_LONG).show();
				}
			}
			
			break;

		case R.id.edit_expiry_date:

			// Setting this fragment as target with a per-document request code is what routes the
			// chosen date back to onSendResult. For any other document type, the dialog is created
			// but never shown.
			MyPickerDialogFrag pickerFragDialog=MyPickerDialogFrag.newInstance(MyPickerDialogFrag.TYPE_DATE_PICKER);
			
			switch(currentDocument)
			{
				case DOCUMENT_TYPE_INSURANCE:
				tracker.send(GATrackerMaps.EVENT_CAR_DOCS_EDIT_DATE_INSURANCE);
				pickerFragDialog.setTargetFragment(this, REQUEST_CODE_INSURANCE_SET_DATE);
				pickerFragDialog.show(getSherlockActivity().getSupportFragmentManager(), "insuDatePicker");
				break;
				
				case DOCUMENT_TYPE_PUC:
				tracker.send(GATrackerMaps.EVENT_CAR_DOCS_EDIT_DATE_PUC);
				pickerFragDialog.setTargetFragment(this, REQUEST_CODE_PUC_SET_DATE);
				pickerFragDialog.show(getSherlockActivity().getSupportFragmentManager(), "pucDatePicker");
				break;
			}
			break;

		case R.id.renew_button:
			
			ArrayList<ConfigInfo.Hotline.GroupEntity> numberList=null;
			String pickerLabel="";
			

			switch(currentDocument)
			{
				case DOCUMENT_TYPE_INSURANCE:
				tracker.send(GATrackerMaps.EVENT_CAR_INSURANCE_CALL);
				numberList=StaticConfig.INSURANCE_HOTLINE_SELECTOR;
				pickerLabel="Insurance Renewal";
				break;
				
				case DOCUMENT_TYPE_PUC:
				tracker.send(GATrackerMaps.EVENT_CAR_PUC_CALL);
				numberList=StaticConfig.PUC_HOTLINE_SELECTOR;
				pickerLabel="PUC Renewal";
				break;
			}
			
			// A null or empty list does nothing. One entry is dialled directly via ACTION_CALL
			// with a tel: URI. More than one opens a picker whose choice returns through
			// onSendResult under request code 528.
			if(numberList!=null && numberList.size()>0)
			{
				if(numberList.size()==1)
				{
					Intent i = new Intent(Intent.ACTION_CALL);
					i.setData(Uri.parse("tel:"+numberList.get(0).getNumber()));
					startActivity(i);
				}
				else
				{
					SherlockDialogFragment hotlinePickerFragDialog=HotlinePickerDialogFrag.newInstance(pickerLabel,
							numberList);
					hotlinePickerFragDialog.setTargetFragment(this, 528);
					hotlinePickerFragDialog.show(getSherlockActivity().getSupportFragmentManager(), 
							"hotlinePicker");
				}
			}
			
			break;

		}

	}

	private void populateData()
	{
		MyJSONData car=new MyJSONData(getSherlockActivity(), MyJSONData.TYPE_CAR);

		// Holds the current time of day, while a parsed expiry is midnight at the start of its
		// day. On the expiry day itself the date therefore already compares as before today.
		Date today=new Date();

		String expDateStr;
		
		switch(currentDocument)
		{
			case DOCUMENT_TYPE_INSURANCE:
			actionBarTitleView.setText("Car Insurance");
			
			expDateStr=car.fetchData(MyJSONData.FIELD_CAR_INSURANCE_EXPIRY);

			documentTitle.setText("Car Insurance Policy");
			documentTeaser.setText("Renew your Insurance with Example Motors and see your policy document here!");

			renewButton.setText("Renew Insurance");

			expiryRemark.setText("Insurance expires on");
			// Reset to normal weight on every call, because an earlier expired state may have made
			// the same view bold, for example before the user moved the date forward.
			expiryRemark.setTypeface(null, Typeface.NORMAL);

			documentBaseName=car.fetchData(MyJSONData.FIELD_CAR_INSURANCE_DOCUMENT);

			// With a stored document, its thumbnail replaces the placeholder and the teaser is
			// hidden; otherwise the placeholder drawable shows and the teaser stays visible.
			if(!documentBaseName.equalsIgnoreCase(""))
			{
				File f= new File(getFileThumbsDir(), documentBaseName+".jpg");

				documentImage.setImageBitmap(
						BitmapFactory.decodeFile(f.getAbsolutePath()));

				documentTeaser.setVisibility(View.GONE);
			}
			else
			{
				documentImage.setImageDrawable(getResources().getDrawable(R.drawable.dummy_document));

				documentTeaser.setVisibility(View.VISIBLE);
			}

			// fetchData returns an empty string both for a missing key and for a blank value, so
			// either case shows dashes here.
			if(expDateStr.equalsIgnoreCase(""))
			{
				editExpiryButton.setText("Set Expiry Date");
				expiryDate.setText("---");
			}
			else
			{
				editExpiryButton.setText("Edit Expiry Date");

				// An expiry that fails the dd-MM-yyyy parse displays as empty text, and because
				// parseFileDate then returns null, the remark stays as not expired.
				expiryDate.setText(MyJSONData.formatFileDateToDisplay(expDateStr));

				Date expDate=MyJSONData.parseFileDate(expDateStr);

				if(expDate!=null && expDate.before(today))
				{
					expiryRemark.setText("Insurance expired on");
					expiryRemark.setTypeface(null, Typeface.BOLD);
				}
			}

			break;
			
			
			case DOCUMENT_TYPE_PUC:
			// Mirrors the insurance branch with the PUC fields and texts, so a change to one
			// branch usually needs the same change in the other.
			actionBarTitleView.setText("Car PUC");
			
			expDateStr=car.fetchData(MyJSONData.FIELD_CAR_PUC_EXPIRY);

			documentTitle.setText("Car PUC Certificate");
			documentTeaser.setText("Renew your PUC with Example Motors and see your PUC Certificate here!");

			renewButton.setText("Renew PUC");

			expiryRemark.setText("PUC expires on");
			expiryRemark.setTypeface(null, Typeface.NORMAL);

			documentBaseName=car.fetchData(MyJSONData.FIELD_CAR_PUC_DOCUMENT);

			if(!documentBaseName.equalsIgnoreCase(""))
			{
				File f= new File(getFileThumbsDir(), documentBaseName+".jpg");

				documentImage.setImageBitmap(
						BitmapFactory.decodeFile(f.getAbsolutePath()));

				documentTeaser.setVisibility(View.GONE);
			}
			else
			{
				documentImage.setImageDrawable(getResources().getDrawable(R.drawable.dummy_document));

				documentTeaser.setVisibility(View.VISIBLE);
			}

			if(expDateStr.equalsIgnoreCase(""))
			{
				editExpiryButton.setText("Set Expiry Date");
				expiryDate.setText("---");
			}
			else
			{
				editExpiryButton.setText("Edit Expiry Date");

				expiryDate.setText(MyJSONData.formatFileDateToDisplay(expDateStr));

				Date expDate=MyJSONData.parseFileDate(expDateStr);

				if(expDate!=null && expDate.before(today))
				{
					expiryRemark.setText("PUC expired on");
					expiryRemark.setTypeface(null, Typeface.BOLD);
				}
			}

			break;
		}
	}
	
	@Override
	public void onSendResult(String result, int requestCode) 
	{	
		// Request code 528 comes from the hotline picker; a non-blank choice goes to the
		// superclass handler and stops here. A blank choice, or any other code, falls through to
		// processSendResult.
		if(requestCode==528 && !result.trim().equalsIgnoreCase(""))
		{
			super.onSendResult(result, requestCode);
			return;
		}
		
		// On success, the matching analytics event is sent and populateData redraws from a car
		// record it re-reads itself.
		if(MyCarBaseFragment.processSendResult(getSherlockActivity(), result, requestCode, ownData))
		{
			switch(requestCode)
			{
			case REQUEST_CODE_INSURANCE_SET_DATE:
				tracker.send(GATrackerMaps.EVENT_CAR_SET_DATE_INSURANCE);
				break;
				
			case REQUEST_CODE_PUC_SET_DATE:
				tracker.send(GATrackerMaps.EVENT_CAR_SET_DATE_PUC);
				break;
			}
			
			populateData();
		}
	}

	/**
	 * Every call creates the Documents folder under the public Pictures directory when it is
	 * missing, so callers get the path whether or not it already existed.
	 */
	public static File getFilesDir() 
	{
		File ret= new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "/Accessbox/Documents");

		if(!ret.exists())
			ret.mkdirs();

		return ret;
	}

	public static File getFileThumbsDir() 
	{
		// Thumbs is nested inside the Documents folder, so mkdirs here also creates that parent
		// when needed.
		File ret= new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "/Accessbox/Documents/Thumbs");

		if(!ret.exists())
			ret.mkdirs();

		return ret;
	}
}
