/*
 * Takes a word from the launching intent and runs an online image search for it, capped at 30
 * results. From those results it keeps only PNG or JPEG base64 data URIs, sorts them, and writes
 * the first eleven to files on a background task before showing them in the grid. Tapping a grid
 * item copies that file to the word's origin path, builds a thumbnail, and returns the path and
 * the word to the caller as RESULT_OK. The lists filteredImages, firstImages and savedPaths are
 * shared state: processResults fills them and SaveImagesTask then reads firstImages and appends to
 * savedPaths.
 */
package com.dalvifen.dictbox.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import app.ui.ImageListAdapter;


import com.dalvifen.dictbox.AppConstants;
import com.dalvifen.dictbox.AppUtils;
import com.dalvifen.dictbox.AsyncTaskBase;
import com.dalvifen.dictbox.BaseActivity;
import com.dalvifen.dictbox.DictBoxApp;
import com.dalvifen.dictbox.DictionaryBase;
import com.dalvifen.dictbox.ImageSearch;
import com.dalvifen.dictbox.R;
import com.dalvifen.dictbox.model.ImageSearchLoader;

import permission.StringComparator;

import util.FileNameUtils;
import util.FileUtils;

import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Search photos online and show a grid view
 */
public class OnlineImagesActivity extends BaseActivity implements ImageSearchLoader.ImageSearchListener {
	GridView imageGrid;

	// outputs
	List filteredImages;
	List firstImages;
	List savedPaths;

	/**
	 * Defaults to the empty string, so when no word extra is passed, onCreate stops before it sets
	 * up the grid or starts a search.
	 */
	String word = "";
	ProgressBar progressBar;

	/**
	 * A positive result means string2 is longer, so sorting with this puts longer strings first;
	 * for example "ab" against "abcd" gives 2.
	 */
	public static int compareByLength(String string1, String string2) {
		return lengthDifference(string1, string2);
	}

	private static int lengthDifference(String string1, String string2) {
		return string2.length() - string1.length();
	}


    private void searchImages(String word) {
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }

        ImageSearchLoader imageSearchLoader = new ImageSearchLoader(DictBoxApp.getInstance().getApplicationContext());
        imageSearchLoader.setListener(this);
        imageSearchLoader.setMaxCount(30);
        imageSearchLoader.search(word);
    }

    /**
     * Rebuilds both lists on each call. If no entry passes the data URI check, it returns before
     * the save task runs, and the grid keeps the empty adapter from onCreate.
     */
    private void processResults(List<String> images) {
        filteredImages = new ArrayList<String>();
        savedPaths = new ArrayList<String>();

        for (String imageBase64 : images) {
            if (isImageDataUri(imageBase64)) {
                filteredImages.add(imageBase64);
            }
        }
        
        if (filteredImages.size() <= 0) return;

        // sort the data URIs
        StringComparator comparator = new StringComparator();
        Collections.sort(filteredImages, comparator);

        // save at most the first 11 images
        firstImages = new ArrayList<String>();
        // The size check comes after the add, so the loop stops once eleven entries are kept; 20
        // filtered images give 11, and 4 give all 4.
        for (int i = 0; i < filteredImages.size(); i++) {
            firstImages.add((String) filteredImages.get(i));
            if (firstImages.size() > 10) {
                break;
            }
        }

        AppUtils.executeAsyncTask(new SaveImagesTask());
    }

    /**
     * Matching is on the exact lowercase prefix, so other types such as "data:image/gif;base64"
     * return false and are dropped.
     */
    private boolean isImageDataUri(String imageDataPathEncoded) {
        if (imageDataPathEncoded.startsWith("data:image/png;base64")) {
            return true;
        }

        if (imageDataPathEncoded.startsWith("data:image/jpeg;base64")) {
            return true;
        }

        if (imageDataPathEncoded.startsWith("data:image/jpg;base64")) {
            return true;
        }

        return false;
    }

	@Override
	public void onSearchStarted() {

	}

	@Override
    public void onImagesFound(String word, List images, DictionaryBase.DictionaryListener listener) {
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
        
        // The progress bar is hidden before this check, so it does not stay visible after an
        // activity that is closing returns early.
        if (isFinishing()) {
        	return;
        }

        if (images.size() <= 0) {
            return;
        }

        processResults(images);
    }

    @Override
    public void onResultReady(String word, String resultString, DictionaryBase.DictionaryListener listener) {
        if (progressBar != null) {
        	progressBar.setVisibility(View.GONE);
        }
    }

	/**
	 * Writes each of firstImages to a file named after the word and a counter that starts at 1,
	 * such as "cat_dictbox_tmp_1". On the main thread it then shows whatever was saved.
	 */
	public class SaveImagesTask extends AsyncTaskBase<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... arg0) {
			int i = 1;
			for (String filePath : (List<String>) firstImages) {
				String filename = word + "_dictbox_tmp_" + i;
				saveImage(filename, ImageSearch.getOriginPath(filename),
						filePath);
				i++;
			}
			return null;
		}

		void saveImage(String filename, String filepath, String encodedImage) {
			// The prefixes include the comma, so only the raw base64 payload is left for decoding;
			// replace removes every occurrence, not just a leading one.
			encodedImage = encodedImage.replace("data:image/png;base64,", "");
			encodedImage = encodedImage.replace("data:image/jpeg;base64,", "");
			encodedImage = encodedImage.replace("data:image/jpg;base64,", "");

			try {
				// Bad base64 throws here and is caught below, so that image is skipped and never
				// reaches savedPaths.
				byte[] decodedString = Base64.decode(encodedImage, Base64.DEFAULT);

				// The mkdir result is ignored, so a directory that already exists does not stop
				// the write.
				new File(FileNameUtils.getParentPath(filepath)).mkdir();

				OutputStream os = FileUtils.openOutputStream(new File(filepath));
				os.write(decodedString);
				os.flush();
				os.close();

				// This runs only after the decoded bytes are written and the stream is closed.
				ImageSearch.createThumbnail(filename);

				savedPaths.add(filepath);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// show saved paths
			if (savedPaths.size() > 0) {
				List listPaths = new ArrayList();
				listPaths.addAll(savedPaths);
				imageGrid
						.setAdapter(new ImageListAdapter(
								OnlineImagesActivity.this, listPaths));
			}
		}
	}

	/**
	 * Takes the word and a source file path as its two parameters and copies that file to the
	 * word's origin path. It returns that path, or null if any step throws.
	 */
	public class ImportImageTask extends AsyncTaskBase<String, Void, String> {
		public String word;
		public String sourcePath;
		public String resultPath;

		@Override
		protected String doInBackground(String... words) {
			word = words[0];
			sourcePath = words[1];

			try {
				String originPath = ImageSearch.getOriginPath(word);
				new File(FileNameUtils.getParentPath(originPath)).mkdir();
				FileUtils.copyFile(new File(sourcePath), new File(
						originPath));

				ImageSearch.createThumbnail(word);

				return originPath;
			} catch (Exception e) {
				e.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onPostExecute(String resultPath) {
			super.onPostExecute(resultPath);
			this.resultPath = resultPath;
			
			// The result is returned only after a successful copy to an activity that is still
			// open; on failure the screen stays so the user can pick again.
			if (resultPath != null && !OnlineImagesActivity.this.isFinishing()) {
				Intent resultIntent = new Intent();
				resultIntent.putExtra(AppConstants.EXTRA_IMAGE_PATH, this.resultPath);
				resultIntent.putExtra("word", word);
				setResult(Activity.RESULT_OK, resultIntent);
				finish();
			}
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_online_images);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		if (getIntent().getExtras() != null) {
			try {
				// The default argument turns a missing "word" extra into the empty string rather
				// than null.
				word = getIntent().getExtras().getString("word", "");
			} catch (Exception ex) {
			}
		}

		// set up a loading view when in progress
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		progressBar.setVisibility(View.GONE);

		// With no word, the method returns before the grid gets an adapter or a click listener,
		// and no search starts.
		if (word == null || word.length() <= 0) {
			return;
		}
		setTitle(word);

		imageGrid = (GridView) findViewById(R.id.imageGrid);
		ImageListAdapter imagesAdapter = new ImageListAdapter(this,
				new ArrayList<String>());
		imageGrid.setAdapter(imagesAdapter);
		// react to click items
		imageGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parentAdapter, View v,
					int position, long id) {
				ImportImageTask importImageTask = new ImportImageTask();
				// The clicked item is cast to String and passed as the source path, with the
				// activity's word as the target name.
				AppUtils.executeAsyncTask(importImageTask, word, (String) imageGrid.getAdapter().getItem(position));
			}
		});

		searchImages(word);

		// The search has already started by this point; the toast only informs the user and does
		// not cancel anything.
		if (!AppUtils.isNetworkAvailable()) {
			Toast.makeText(OnlineImagesActivity.this,
					"No internet connection", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// app icon in action bar clicked; go home
		case android.R.id.home:
			onBackPressed();
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}
}
