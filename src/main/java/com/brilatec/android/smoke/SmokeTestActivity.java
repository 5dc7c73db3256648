package com.brilatec.android.smoke;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;

import com.brilatec.android.DrmServiceImpl;
import com.brilatec.android.LocalServiceImpl;
import com.brilatec.android.base.AdobeUtils;

import de.akquinet.android.androlog.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collection;

import org.apache.commons.io.FileUtils;

import renderer.impl.DRMManagerImpl;
import renderer.impl.RendererFactory;
import renderer.service.EPUBRenderer;
import renderer.service.PDFRenderer;

public class SmokeTestActivity extends Activity {
	
	private static final String TAG = SmokeTestActivity.class.getName();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Provisioning, rendering and file writes run on the AsyncTask background thread; only the
		// final log line runs on the UI thread.
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				try {
					LocalServiceImpl.provisionResources(SmokeTestActivity.this);
					runPdfSmokeTests();
				} catch (IOException e) {
					// An IOException from provisioning or PDF rendering stops the whole run; files
					// already written stay on disk.
					Log.e("SMOKE", "Cannot run smoke tests", e);
					e.printStackTrace();
				}
				return null;
			}
			
			@Override
			protected void onPostExecute(Void result) {
				Log.i(TAG, "All done.");
			}
	    	
	    }.execute();
	}
	 
    private void runEpubSmokeTests() {
    	String location = "/sdcard/EPUB_smoketest";
    	File root = new File(location);
    	// Lists files recursively through all subfolders, keeping only those with the epub
    	// extension.
    	Collection<File> epubs = FileUtils.listFiles(root, new String[] {"epub"}, true);
    	for (File doc : epubs) {
    		Log.i("File: "+doc.getName());
    		launchEpubRendererOnFile(doc);
    	}
    	Log.i(TAG, "EPUB Tests done");
	}

	private void runPdfSmokeTests() {
		String location = Environment.getExternalStorageDirectory() + "/PDF_smoketest";
    	File root = new File(location);
    	Collection<File> pdfs = FileUtils.listFiles(root, new String[] {"pdf"}, true);
    	for (File doc : pdfs) {
    		if (doc.getName().toLowerCase().endsWith(".pdf")) {
    			Log.i("File: "+doc.getName());
    			launchPdfRendererOnFile(doc);
    		}
    	}
    	Log.i(TAG, "PDF Tests done");
	}

	/**
	 * Uses a fixed /sdcard/result path, unlike the PDF variant, which resolves external storage at
	 * runtime.
	 */
	private void launchEpubRendererOnFile(File file) {
		// Cleanup
		File dest = new File("/sdcard/result/"+file.getName());
		Log.i(TAG, "Prepare destination "+dest.getAbsolutePath());
		if (dest.exists())
			delete(dest);
		dest.mkdirs();
		
		// Settings
		Log.i(TAG, "Init Renderer");
		RendererFactory.init(getCacheDir(), DrmServiceImpl.getResourceDir(this));
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int width;
		int height;
		// Orders the display size as portrait, with the shorter side as width: for a 1280x800
		// landscape reading, width becomes 800 and height 1280.
		if (metrics.widthPixels > metrics.heightPixels) {
			width = metrics.heightPixels;
			height = metrics.widthPixels;
		} else {
			width = metrics.widthPixels;
			height = metrics.heightPixels;
		}
		PDFRenderer pdf = RendererFactory.getCurrentPDFRenderer();
		// Only touches a PDF renderer that the factory already holds; if there is none, this step
		// is skipped.
		if (pdf!=null) pdf.setScaling(1.0);
		// Get Render
		RendererFactory.init(new File(getCacheDir(), file.getName()), DrmServiceImpl.getResourceDir(this));
    	String id = AdobeUtils.getFingerPrint(this);
		String user = AdobeUtils.getCurrentUserKey(this);
		String activation = AdobeUtils.getCurrentActivationData(this);
		EPUBRenderer renderer = RendererFactory.getNewEPUBRendererForProtectedDocument(file, 320d, 480d, activation, user, id, new DRMManagerImpl(this));
		int current = renderer.getCurrentPageNumber();
		Log.i(TAG, "Start reading the document ("+renderer.getPageCount()+" - "+current+")");
		// gen numbers the images across the whole document, so several screens of one page never
		// overwrite each other's PNG.
		int gen = 0;
		int screen_per_page = 0;
		while (current<=renderer.getPageCount()) {
			Bitmap img = renderer.getCurrentScreen(false);
			Log.i(TAG, "Store image for page "+current);
			File png = new File(dest, "Page-"+gen+".png");
			storeImage(img, png, file.getName()+" "+current+" "+gen);
			gen++;
			// The return value is ignored; progress is judged only by reading the page number
			// afterwards.
			renderer.isNextScreenAvailable();
			int next = renderer.getCurrentPageNumber();
			// Pas de nouvelle page
			if (next == current) {
				// Counts consecutive screens that stay on the same page. If page 10 is the last
				// page and stays current, screens are saved while the count goes 1, 2, 3 and 4,
				// and the loop breaks at 4, giving four images for that page.
				screen_per_page ++;
				
				// No more page 
				if (screen_per_page>3) {
					break;
				}
			} else {
				// A page change resets the counter, so only a renderer stuck on one page ends the
				// loop this way.
				screen_per_page=0;
				current = next;
			}
			Log.i(TAG, "New current "+current+", "+screen_per_page);
		}
		Log.i(TAG, "Generation done");
		
		// Cleaning
		RendererFactory.returnEPUBRenderer(renderer);
	}
	
	/**
	 * Follows the same steps as the EPUB variant, but sets scaling 0.8 and moves on by explicit
	 * page navigation.
	 */
	private void launchPdfRendererOnFile(File file) {
		// Cleanup
		File dest = new File(Environment.getExternalStorageDirectory(), "result/"+file.getName());
		Log.i(TAG, "Prepare destination "+dest.getAbsolutePath());
		// delete clears the old files; the directory itself stays, and mkdirs then has nothing to
		// create.
		if (dest.exists())
			delete(dest);
		dest.mkdirs();
		
		// Settings
		Log.i(TAG, "Init Renderer");
		RendererFactory.init(getCacheDir(), DrmServiceImpl.getResourceDir(this));
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int width;
		int height;
		if (metrics.widthPixels > metrics.heightPixels) {
			width = metrics.heightPixels;
			height = metrics.widthPixels;
		} else {
			width = metrics.widthPixels;
			height = metrics.heightPixels;
		}
		
		// Get Render
    	String id = AdobeUtils.getFingerPrint(this);
		String user = AdobeUtils.getCurrentUserKey(this);
		PDFRenderer renderer = RendererFactory.getNewPDFRendererForProtectedDocument(file, 320d, 480d,
				AdobeUtils.getCurrentActivationData(this), user, id, new DRMManagerImpl(this));
		// Scaling is set on this renderer before the first screen is fetched, so every stored
		// image uses 0.8.
		renderer.setScaling(0.8);
		int current = renderer.getCurrentPageNumber();
		Log.i(TAG, "Start reading the document ("+renderer.getPageCount()+" - "+current+")");
		int gen = 0;
		while (current<=renderer.getPageCount()) {
			Bitmap img = renderer.getCurrentScreen(false);
			Log.i(TAG, "Store image for page "+current);
			File png = new File(dest, "Page-"+gen+".png");
			storeImage(img, png, file.getName()+" "+current+" "+gen);
			gen++;
			// isNextScreenAvailable() steps back to where it was, so the loop goes to the next
			// page itself; on the last page the number stays the same.
			renderer.navigateToPageNumber(current + 1);
			int next = renderer.getCurrentPageNumber();
			// Pas de nouvelle page
			if (next == current) {
				break;
			}
			current = next;
			Log.i(TAG, "New current "+current);
		}
		Log.i(TAG, "Generation done");
		
		// Cleaning
		RendererFactory.returnPDFRenderer(RendererFactory.getCurrentPDFRenderer());
	}
	
	/**
	 * Recurses through subdirectories deleting only files; directories, including the one passed
	 * in, are left in place.
	 */
	private void delete(File dir) {
		if (dir.isDirectory()) {
			for (File f : dir.listFiles()) {
				delete(f);
			}
		} else {
			dir.delete();
		}
	}

	/** Writes the screen to png; a failure is logged with the screen's description and the run goes on. */
	private void storeImage(Bitmap img, File png, String screen) {
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(png);
			// PNG is lossless, so the quality argument of 100 has no effect on the output.
			img.compress(Bitmap.CompressFormat.PNG, 100, out);
			Log.i(TAG, "Image stored to "+png.getAbsolutePath());
		} catch (Exception e) {
			Log.e(TAG, "Cannot process "+screen, e);
		} finally {
			// Runs even if compress threw, so the stream is closed whenever it was opened; a
			// failed close is logged separately and not rethrown.
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					Log.e(TAG, "Cannot close "+png.getAbsolutePath(), e);
				}
			}
		}
	}
}
