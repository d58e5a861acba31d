/*
 * Shows the video library as a list that a search box filters, a sort menu reorders, and an edit
 * mode lets the user multi-select for adding to a playlist or deleting. initViews wires the views,
 * registers a broadcast receiver and starts the first load. loadVideos fetches in a LoadTask, and
 * onPostExecute then hands the list to the adapter and reapplies the current search text. Row taps
 * either toggle selection, keeping the bottom-bar buttons and select-all label in step, or start
 * playback. sortOrder, editMode and videos are shared by these paths, and edit mode is left when a
 * load returns nothing.
 */
package unnamed;

import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.Layout;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.AlignmentSpan;
import android.view.KeyEvent;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.meldanex.playerss.R;
import com.meldanex.playerss.object.VideoObject;

import java.util.ArrayList;

public class MyLibraryFragment extends BaseFragment implements View.OnClickListener{
	
	LoadTask loadTask;
    private RecyclerView recyclerView;
	private ArrayList<VideoObject> videos;
	private VideoAdapter adapter;
	private VideoCache videoLoader;
	private ProgressBar progressBar;
	
	private View tabLayout, tabLayoutBottom, sortView, searchViewLayout;
	private TextView editText, sortText, selectText, addText, deleteText, noVideoText;
	AutoCompleteTextView searchInput;
	ImageView clearSearchButton;
	private InputMethodManager inputMethodManager;
	
	/**
	 * Only the favorites-removed action reloads the list; the download, file-removal and
	 * now-playing actions just redraw rows, keeping the current list and filter.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("action.movie.playerss.remove.favorites")) {
				loadVideos();
			} else if (action.equals("action.movie.playerss.download.video.success")) {
				adapter.notifyDataSetChanged();
			} else if (action.equals("action.movie.playerss.remove.file.sus")) {
				adapter.notifyDataSetChanged();
			}else if (action.equals("action.movie.playerss.INTENT_CURRENT_TRACK_PLAYING")) {
				if(adapter!=null){
					adapter.notifyDataSetChanged();
				}
			}
        }
    };
	
	/**
	 * Sort key passed to VideoCache.getVideos; the sort menu sets 0 for date, 1 for name A-Z, 2
	 * for name Z-A and 3 for duration.
	 */
	int sortOrder = 0;
	private boolean allSelected = false;
	/**
	 * Labels shown in the sort popup and copied to sortText when an item is picked.
	 */
	private String sortDateLabel = "Sort by Date";
	private String sortNameAzLabel = "Sort by Name A-Z";
	private String sortNameZaLabel = "Sort by Name Z-A";
	private String sortDurationLabel = "Sort by Duration";
	private String cancelLabel = "Cancel";
	/**
	 * True while the bottom bar is shown and row taps toggle selection instead of playing.
	 */
	private boolean editMode = false;
	
	@Override
	protected void initViews(View view) {
		
		searchViewLayout=view.findViewById(R.id.layout_searchview);
		tabLayout = view.findViewById(R.id.layout_tab);
		tabLayoutBottom = view.findViewById(R.id.layout_tab_bottom);
		// The bottom bar with select, add and delete appears only in edit mode.
		tabLayoutBottom.setVisibility(View.GONE);
		sortView = view.findViewById(R.id.view_sort);
		noVideoText = (TextView)view.findViewById(R.id.txt_novideo);
		editText=(TextView)view.findViewById(R.id.txt_edit);
		editText.setText("EDIT");
		editText.setOnClickListener(this);
		selectText=(TextView)view.findViewById(R.id.txt_select);
		selectText.setText("SELECT ALL");
		selectText.setOnClickListener(this);
		addText=(TextView)view.findViewById(R.id.txt_add);
		addText.setText("ADD");
		addText.setOnClickListener(this);
		deleteText=(TextView)view.findViewById(R.id.txt_delete);
		deleteText.setText("DELETE");
		deleteText.setOnClickListener(this);
		sortText=(TextView)view.findViewById(R.id.txt_sort);
		sortText.setText("Sort by Date");
		sortText.setOnClickListener(this);
         
        // adapter and videos must exist before refresh runs at the end of this method, since
        // loadVideos and the search watcher both use them.
        adapter = new VideoAdapter(activity);
        videoLoader=new VideoCache(activity);
        videos=new ArrayList<>();
        
        progressBar=(ProgressBar)view.findViewById(R.id.progressBar);
        
        recyclerView = (RecyclerView)view.findViewById(R.id.card_recycler_view);
        recyclerView.setHasFixedSize(true); //if the size doesn't change it can increase performance

        LinearLayoutManager llm = new LinearLayoutManager(activity);
        recyclerView.setLayoutManager(llm);
        
        adapter.setOnItemClickListener(new VideoAdapter.VideoItemClickListener() {
			
			@Override
			public void onItemClick(View view, int position) {
				// In edit mode, add and delete are enabled only while at least one row is
				// selected, and setSelected always takes the opposite value of setEnabled.
				if (editMode) {
					
					adapter.toggleSelection(position);
					if (adapter.getSelectedCount()>0) {
						addText.setEnabled(true);
						deleteText.setEnabled(true);
						addText.setSelected(false);
						deleteText.setSelected(false);
					}else {
						addText.setEnabled(false);
						deleteText.setEnabled(false);
						addText.setSelected(true);
						deleteText.setSelected(true);
					}
					
					// The label flips to DESELECT ALL once every row is selected, e.g. 3 of 3, and
					// back to SELECT ALL as soon as one is cleared.
					if (adapter.getSelectedCount()==adapter.getItemCount()) {
						selectText.setText("DESELECT ALL");
					}else {
						selectText.setText("SELECT ALL");
					}
					
				}else {
					// Outside edit mode a tap plays the list the adapter currently holds, starting
					// at the tapped position.
					AppUtils.playVideo(activity, adapter.getVideos(), position);
					
				}
				
			}
		});
        
        recyclerView.setAdapter(adapter);
        
        clearSearchButton=(ImageView)view.findViewById(R.id.img_clear_text_search);
		clearSearchButton.setOnClickListener(this);
		clearSearchButton.setVisibility(View.GONE);
		
		inputMethodManager=(InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		
		searchInput=(AutoCompleteTextView)view.findViewById(R.id.auto_text);
		// Suggestions may appear after a single typed character.
		searchInput.setThreshold(1);
		searchInput.setHint("Type your search here");
		
		searchInput.addTextChangedListener(new TextWatcher() {
			

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
				String keyword = s.toString();
				
				// Every edit refilters the list; the clear button is shown only while there is
				// text.
				if (!TextUtils.isEmpty(keyword)) {
					clearSearchButton.setVisibility(View.VISIBLE);
					applyFilter(keyword);
				} else {
					applyFilter("");
					clearSearchButton.setVisibility(View.GONE);
				}
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
		
		// Any editor action just hides the keyboard and is reported as handled, since filtering
		// already happened as the text changed.
		searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				inputMethodManager.hideSoftInputFromWindow(searchInput.getWindowToken(),0);
				return true;
			}
		});
        // The receiver is registered here and unregistered in onDestroy.
        registerReceivers();
        
        applyBackgroundColor();
        
		refresh();
	}
	
	/**
	 * Filters the full videos field, not the adapter's current rows, so widening the search brings
	 * rows back.
	 */
	public void applyFilter(String keyword) {

		ArrayList<VideoObject> temp = searchVideos(videos, keyword);
		adapter.setFilteredVideos(temp);

	}
	
	public ArrayList<VideoObject> searchVideos(ArrayList<VideoObject> videos, String keyword) {

		// The keyword and each title get the same lowercasing and normalizeText, so a difference
		// in case alone never prevents a match; matches keep their loaded order.
		keyword = AppUtils.normalizeText(keyword.toLowerCase());

		ArrayList<VideoObject> searchResult = new ArrayList<>();

		for (VideoObject video : videos) {
			if (AppUtils.normalizeText(video.getTitle().toLowerCase()).contains(keyword)) {
				searchResult.add(video);
			}
		}
		
		return searchResult;

	}
	
	private void applyBackgroundColor() {
		tabLayout.setBackgroundColor(AppUtils.getPrimaryColor(activity));
		tabLayoutBottom.setBackgroundColor(AppUtils.getPrimaryColor(activity));
	}
	
	public void refresh()
	{
		loadVideos();
	}

	@Override
	protected int getLayoutId() {
		return R.layout.mylibrary_fragment;
	}
	
	/**
	 * Must list every action the receiver checks, or those broadcasts never reach it.
	 */
	private void registerReceivers() {

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("action.movie.playerss.remove.favorites");
		intentFilter.addAction("action.movie.playerss.download.video.success");
		intentFilter.addAction("action.movie.playerss.remove.file.sus");
		intentFilter.addAction("action.movie.playerss.INTENT_CURRENT_TRACK_PLAYING");
		getActivity().registerReceiver(receiver, intentFilter);

	}
	
	@Override
	public void onDestroy() {
		// Unregister the broadcast receiver.
		try {
			// A failure to unregister, such as the receiver not being registered, is only logged
			// so that super.onDestroy still runs.
			getActivity().unregisterReceiver(this.receiver);
		} catch (Exception e) {
			e.printStackTrace();
		}

		super.onDestroy();
	}
	
	public void loadVideos()
	{
		// cancel the current loadTask if it's running
		if (this.loadTask != null) {
			this.loadTask.cancel();
		}
		
		noVideoText.setVisibility(View.GONE);
		progressBar.setVisibility(View.VISIBLE);
		
		// create and start a new LoadTask
		this.loadTask = new LoadTask(activity) {
			@Override
			protected void doInBackground() {
				// Replaces the whole videos field with a fresh list in the current sortOrder.
				videos = videoLoader.getVideos(sortOrder);
			}

			@Override
			protected void onPostExecute() {
				super.onPostExecute();

				// display the videos, filtered by what the search box holds
				adapter.setVideos(videos);
				// Reapplying the search text means a reload or re-sort keeps the user's filter in
				// place.
				applyFilter(searchInput.getText().toString());
				
				progressBar.setVisibility(View.GONE);
				
				// With videos, the search bar is shown and sort and edit are enabled; with none,
				// the search bar is hidden, the empty message is shown and those buttons are
				// disabled.
				if(videos.size()>0) {
					searchViewLayout.setVisibility(View.VISIBLE);
					noVideoText.setVisibility(View.GONE);
					
					sortText.setEnabled(true);
					editText.setEnabled(true);
					sortText.setSelected(false);
					editText.setSelected(false);
				}else {
					searchViewLayout.setVisibility(View.GONE);
					noVideoText.setVisibility(View.VISIBLE);
					sortText.setEnabled(false);
					sortText.setSelected(true);
					
					// If the list empties while editing, edit mode is left first so the bottom bar
					// goes away, then the edit button is disabled as in the other case.
					if (!editMode) {
						editText.setEnabled(false);
						editText.setSelected(true);
					}else {
						toggleEditMode();
						editText.setEnabled(false);
						editText.setSelected(true);
					}
				}
			}
		};
		this.loadTask.start();
	}

	@Override
	public void onClick(View view) {
		// Dispatches by view id; each of the six controls that set this fragment as their listener
		// has a case here.
		switch (view.getId()) {
		case R.id.txt_edit:
			toggleEditMode();
			break;
			
			case R.id.txt_select:
				toggleSelectAll();
			break;
			
			case R.id.txt_delete:
				confirmDelete();
			break;
			case R.id.txt_sort:
				showSortMenu(view);
				break;
			case R.id.txt_add:
				showAddDialog();
				
				break;
				
			case R.id.img_clear_text_search:
				searchInput.setText("");
				searchInput.clearFocus();
				clearSearchButton.setVisibility(View.GONE);
				inputMethodManager.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
				applyFilter("");
				break;
			
		default:
			break;
		}
		
	}
	
	
	/**
	 * Hands the adapter's current selection to the playlist dialog, shown with the activity's
	 * fragment manager.
	 */
	private void showAddDialog() {
		FragmentManager fm = activity.getFragmentManager();
		AddToPlaylistDialog dialog = new AddToPlaylistDialog(adapter.getSelectedVideos());
		dialog.show(fm, "dialog");

	}
	
	/**
	 * The branch follows the adapter's selection, so it matches the label that row taps set.
	 * Add and delete are enabled only while something is selected.
	 */
	private void toggleSelectAll()
	{
		if(adapter.getSelectedCount()<adapter.getItemCount())
		{
			allSelected = true;
			adapter.selectAll();
			
			selectText.setText("DESELECT ALL");
		}
		else
		{
			allSelected = false;
			adapter.deselectAll();
			selectText.setText("SELECT ALL");
		
		}
		// This is computed after the change, so select-all on an empty list takes the else branch
		// (0 is not less than 0) and leaves add and delete disabled.
		boolean hasSelection = adapter.getSelectedCount()>0;
		addText.setEnabled(hasSelection);
		deleteText.setEnabled(hasSelection);
		addText.setSelected(!hasSelection);
		deleteText.setSelected(!hasSelection);
	}
	
	
	protected void showSortMenu(View v) {
		final PopupMenu popup = new PopupMenu(activity, v);
		MenuInflater inflater = popup.getMenuInflater();
		inflater.inflate(R.menu.menu_sort, popup.getMenu());

		MenuItem itemSortbyDate = popup.getMenu().findItem(R.id.menu_sort_date);
		SpannableString sSortDate = new SpannableString(sortDateLabel);
		// Each popup title is wrapped in a span that centres it, covering the whole label from 0
		// to its length.
		sSortDate.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER), 0, sSortDate.length(), 0);
		itemSortbyDate.setTitle(sSortDate);

		MenuItem itemSortNameAZ = popup.getMenu().findItem(R.id.menu_sort_name_az);
		SpannableString sSortNameAz = new SpannableString(sortNameAzLabel);
		sSortNameAz.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER), 0, sSortNameAz.length(), 0);
		itemSortNameAZ.setTitle(sSortNameAz);

		MenuItem itemSortNameZA = popup.getMenu().findItem(R.id.menu_sort_name_za);
		SpannableString sSortNameZA = new SpannableString(sortNameZaLabel);
		sSortNameZA.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER), 0, sSortNameZA.length(), 0);
		itemSortNameZA.setTitle(sSortNameZA);

		MenuItem itemSortDuration = popup.getMenu().findItem(R.id.menu_sort_duration);
		SpannableString sSortDuration = new SpannableString(sortDurationLabel);
		sSortDuration.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER), 0, sSortDuration.length(), 0);
		itemSortDuration.setTitle(sSortDuration);

		MenuItem itemCancel = popup.getMenu().findItem(R.id.menu_sort_cancel);
		SpannableString sCancel = new SpannableString(cancelLabel);
		sCancel.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER), 0, sCancel.length(), 0);
		itemCancel.setTitle(sCancel);

		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			public boolean onMenuItemClick(MenuItem item) {

				// Returns true for the four sort items and for Cancel, which changes nothing, and
				// false for any other id.
				boolean result = true;

				switch (item.getItemId()) {
				case R.id.menu_sort_date:
					// Each sort choice stores its key, updates the label and reloads, since the
					// ordering comes from VideoCache rather than the adapter.
					sortOrder = 0;
					sortText.setText(sortDateLabel);
					loadVideos();
					break;

				case R.id.menu_sort_name_az:
					sortOrder = 1;
					sortText.setText(sortNameAzLabel);
					loadVideos();
					break;

				case R.id.menu_sort_name_za:
					sortOrder = 2;
					sortText.setText(sortNameZaLabel);
					loadVideos();
					break;

				case R.id.menu_sort_duration:
					sortOrder = 3;
					sortText.setText(sortDurationLabel);
					loadVideos();
					break;

				case R.id.menu_sort_cancel:
					break;

				default:
					result = false;
				}

				return result;
			}
		});

		popup.show();
	}
	
	/**
	 * Entering edit mode hides the sort bar, shows the bottom bar with add and delete disabled
	 * until a row is selected, and broadcasts the disable-reside-menu action; leaving reverses
	 * this and clears any selection.
	 */
	private void toggleEditMode()
	{
		if(!editMode)
		{
			editMode = true;
			editText.setText("DONE");
			sortView.setVisibility(View.GONE);
			
			adapter.setEditMode(true);
			
			tabLayoutBottom.setVisibility(View.VISIBLE);
			
			addText.setEnabled(false);
			deleteText.setEnabled(false);
			
			addText.setSelected(true);
			deleteText.setSelected(true);
			
			activity.sendBroadcast(new Intent("action.movie.playerss.INTENT_DISABLE_RESIDE_MENU"));
		}
		else
		{
			editMode = false;
			editText.setText("EDIT");
			selectText.setText("SELECT ALL");
			sortView.setVisibility(View.VISIBLE);
			
			adapter.setEditMode(false);
			// Clearing the selection here means that re-entering edit mode starts with nothing
			// selected, which matches the disabled add and delete buttons.
			adapter.deselectAll();
			tabLayoutBottom.setVisibility(View.GONE);
			
			activity.sendBroadcast(new Intent("action.movie.playerss.INTENT_ENABLE_RESIDE_MENU"));
		
		}
	}
	
	
	/**
	 * Asks for confirmation; only Ok deletes the adapter's selected rows, while Cancel or
	 * dismissing the dialog leaves them untouched.
	 */
	public void confirmDelete() {

		AlertDialog.Builder alertDialog;
		
			alertDialog = new AlertDialog.Builder(activity);
		

		alertDialog.setTitle("Delete from Library").setMessage(activity.getResources().getString(R.string.message_delete_confirm))
				.setCancelable(true).setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						adapter.deleteSelected();
						
					}
				}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		
		alertDialog.create().show();
	}
}
