package com.sollaren.ui.component;

import android.content.DialogInterface;

import com.sollaren.mcomet2.R;

/**
 * Removes the confirmed email row from the choices, the selection and the form field.
 */
class DeleteEmailItemListener implements DialogInterface.OnClickListener
{
	final EmailLongClickListener longClick;
	final int position;
	final String label;
	DeleteEmailItemListener(EmailLongClickListener longClickListener, int itemPosition, String itemLabel)
	{
		longClick = longClickListener;
		position = itemPosition;
		label = itemLabel;
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{

		// position is the row the long press saw in the list as shown, which may be filtered, so
		// the item of that row is removed from emailChoices.
		longClick.owner.emailChoices.removeElement(longClick.owner.emailAdapter.getItem(position));

		if(longClick.owner.selectedIndexes.contains(position))
		{
			longClick.owner.selectedIndexes.remove((Object)position);
		}
		if(longClick.owner.selectedLabels.contains(label))
		{
			longClick.owner.selectedLabels.removeElement(label);
		}
		longClick.owner.setEmailChoices(longClick.owner.emailChoices);

		longClick.owner.emailAdapter = new EmailListAdapter(longClick.owner.getContext(), R.layout.list_row_email, longClick.owner.emailList);
		longClick.listView.setAdapter(longClick.owner.emailAdapter);
		longClick.owner.emailAdapter.notifyDataSetChanged();
		// Same add/delete toggle as the drop-down path, kept in the same change vector.
		if(longClick.owner.dropDownVectorChanges.contains(label))
		{
			longClick.owner.dropDownVectorChanges.remove(label);
		}
		else
		{
			longClick.owner.dropDownVectorChanges.addElement(label);
		}

		longClick.owner.setDirty(true);
		// Unlike the drop-down delete, the entry is removed whatever filterFlag is.
		longClick.owner.formField.removeEntry(label);
	}//end public void onClick
}
