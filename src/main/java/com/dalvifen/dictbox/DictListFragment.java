/*
 * Shows the dictionaries from DictionaryLookup in a drag-sortable list where each row has an
 * enable switch and, for deletable dictionaries, a delete button. onCreateView sets up the host
 * activity's menu and the list's drag handling, then refreshList builds a DictAdapter over the
 * lookup's current dictionary list. refreshList runs again after each confirmed delete. Drops
 * reorder the adapter and the lookup together, switches write straight to each DictBase, and
 * onPause persists preferences. The host must be a DictsManagerActivity, since the cast sets its
 * menu field directly.
 */
package com.dalvifen.dictbox;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import com.mobeta.android.dslv.DragSortListView;
import com.mobeta.android.dslv.SimpleFloatViewManager;

import java.util.List;

public class DictListFragment extends Fragment {
	DictAdapter adapter;
	DragSortListView listView;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		 DictBoxApp.logEvent("dicts_fragment_create", 1.0);
		
		DictsManagerActivity activity = (DictsManagerActivity) getActivity();
		getActivity().setTitle(
				getString(R.string.manage_dicts_));
		// Setting menuResId before supportInvalidateOptionsMenu lets the activity rebuild its
		// options menu with the dictionary menu.
		activity.menuResId = R.menu.dicts;
		activity.supportInvalidateOptionsMenu();
		View view = inflater.inflate(R.layout.fragment_dict_list,
				container, false);
		listView = (DragSortListView) view.findViewById(R.id.listview1);
		

		SimpleFloatViewManager floatViewManager = new SimpleFloatViewManager(
				listView);
		// A color of 0 is fully transparent, so the floating row drawn while dragging has no
		// background of its own.
		floatViewManager.setBackgroundColor(0);
		listView.setFloatViewManager(floatViewManager);
		listView.setDropListener(dropListener);
		listView.setRemoveListener(removeListener);

		// refreshList needs listView, so it can only run after the layout is inflated and the list
		// is found.
		refreshList();
		return view;
	}

	/**
	 * Builds a new adapter on each call instead of notifying the old one, so any change in
	 * DictionaryLookup's list, such as a deletion, shows in full.
	 */
	public void refreshList() {
		List list = DictionaryLookup
				.getInstance().getDicts();
		adapter = new DictAdapter(getActivity(),
				R.layout.dict_item, list);
		listView.setAdapter(adapter);
	}

	private DragSortListView.DropListener dropListener = new DragSortListView.DropListener() {
		@Override
		public void drop(int from, int to) {
			DictBase item = (DictBase) adapter
					.getItem(from);
			// Removing and then inserting moves the row: with from 0 and to 2, the first
			// dictionary ends up third in the visible list.
			adapter.remove(item);
			adapter.insert(item, to);

			// Applies the same move to DictionaryLookup so its stored order follows what the user
			// sees.
			DictionaryLookup.getInstance().moveDict(from, to);
		}

	};

	private DragSortListView.RemoveListener removeListener = new DragSortListView.RemoveListener() {
		@Override
		public void remove(int which) {
		}
	};

	@Override
	public void onPause() {
		super.onPause();
		// Persists app preferences whenever the screen pauses, which covers switch toggles and
		// reorders made here.
		DictBoxApp.savePreferences();
	}

	/**
	 * Row adapter; items keeps the list passed in, so getView reads dictionaries by position.
	 */
	public class DictAdapter extends ArrayAdapter {
		Context context;
		int layoutResId;
		List items;

		public DictAdapter(Context context, int layoutResourceId,
				List data) {
			super(context, layoutResourceId, data);
			this.items = data;
			layoutResId = layoutResourceId;
			this.context = context;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			View row = convertView;
			if (row == null) {
				LayoutInflater inflater = ((Activity) context)
						.getLayoutInflater();
				row = inflater.inflate(layoutResId, parent, false);
			}

			final DictBase dict = (DictBase) items
					.get(position);

			TextView textView = (TextView) row.findViewById(R.id.dictName);

			textView.setText(dict.getDefinition());
			// The tag carries the dictionary id on the name view.
			textView.setTag(dict.getId());

			SwitchCompat dictSwitch = (SwitchCompat) row
					.findViewById(R.id.dictSwitch);
			// The listener is detached before the state is set. A recycled row still carries the
			// previous dictionary's listener, and setChecked would otherwise flip that other
			// dictionary.
			dictSwitch.setOnCheckedChangeListener(null);
			dictSwitch.setChecked(false);
			dictSwitch.setChecked(!dict.isDisabled());

			dictSwitch
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

						@Override
						public void onCheckedChanged(CompoundButton arg0,
								boolean checked) {

							dict.setDisabled(!checked);

						}
					});

			ImageButton deleteBtn = (ImageButton) row
					.findViewById(R.id.deleteBtn);
			// Read-only dictionaries and the one with id "notedict" cannot be deleted, so the
			// button is hidden.
			if (dict.isReadOnly() || dict.getId().equals("notedict")) {
				deleteBtn.setVisibility(View.INVISIBLE);
			} else {
				// Set explicitly because a recycled row may come from one where the button was
				// hidden.
				deleteBtn.setVisibility(View.VISIBLE);
			}
			deleteBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch (which) {
							// Only the Yes button deletes. No shares this listener but matches no
							// case, so the dialog just closes.
							case DialogInterface.BUTTON_POSITIVE:
								DictionaryLookup
										.getInstance().deleteDict(
												dict.getId());
								// Rebuilds the list so the removed dictionary disappears.
								refreshList();
								break;
							}
						}
					};

					AlertDialog.Builder builder = new AlertDialog.Builder(
							getActivity());
					builder.setMessage(
							getString(
									R.string.delete_the_dictionary_)
									+ dict.getDefinition()
									+ "'?")
							.setPositiveButton(
									getString(R.string.yes),
									dialogClickListener)
							.setNegativeButton(
									getString(R.string.no),
									dialogClickListener).show();

				}
			});

			return row;
		}
	}

}
