/*
 * Shows a web page listing map files in a WebView and saves any link whose ending matches the
 * accepted extension into a local folder. onCreate reads the page address, save folder and
 * extension from intent extras. MapWebBrowser intercepts each clicked link and hands matching ones
 * to DownloadFileAsync. That task streams the file on a background thread, updates the horizontal
 * progress dialog built in onCreateDialog and, for zip, unpacks the archive. FileTitle is set by
 * the link handler before the task starts, so the dialog title shows the clicked file name.
 */
package com.privivia.map;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class MapWebActivity extends Activity {
	
	protected File mDirectory;
	ProgressDialog prDialog;
	
	private String stWebPath;
	private String stFileDir;
	private String stFileExt;
	
	/**
	 * Name of the last matched file; it is read only when the progress dialog is built, so it must
	 * be set before showDialog runs.
	 */
	public String FileTitle="";
	
	/**
	 * onCreate uses these three strings as intent extra keys; their values are key names, not
	 * defaults for the fields.
	 */
	public static final String URL_WEB_PATH = "http://download.mapsforge.org/maps/";
	public static final String SAVE_DIRECTORY = "/sdcard/privivia/maps/";
	public static final String URL_FILE_EXTENSIONS = "accepted_file_extensions";
	
	public static final int DIALOG_DOWNLOAD_PROGRESS = 0;
	private ProgressDialog mProgressDialog;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
				
		if (this.getIntent().hasExtra(SAVE_DIRECTORY)) {
			stFileDir = getIntent().getStringExtra(SAVE_DIRECTORY);
		}
		
		if (this.getIntent().hasExtra(URL_WEB_PATH)) {
			stWebPath = getIntent().getStringExtra(URL_WEB_PATH);
		}
		
		if (this.getIntent().hasExtra(URL_FILE_EXTENSIONS)) {
			stFileExt = getIntent().getStringExtra(URL_FILE_EXTENSIONS);
		}
		
		WebView mWebView = new WebView(this);
		//Intercept URL loading and handle it ourself
		mWebView.setWebViewClient(new MapWebBrowser());
		mWebView.getSettings().setBuiltInZoomControls(true);
		mWebView.loadUrl(stWebPath);
		WebSettings webSettings = mWebView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		setContentView(mWebView);
	}
	//Starts a download for links with the accepted extension, loads any other link in the view
	private class MapWebBrowser extends WebViewClient { 
		/**
		 * Always returns true, so the WebView never navigates on its own; links that do not match
		 * are loaded explicitly through view.loadUrl.
		 */
		@Override 
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			String filename="";
			
			//get filename from URL
			String[] tmp = url.split("/");
			// Takes the last path segment and the final three characters after it, so a link
			// ending in /x.map gives stFileDir plus x.map and extension map; stFileExt must be
			// three letters to ever match.
			filename = stFileDir + tmp[tmp.length-1]; //get filename from URL
			
			//get file extension
			String extension = filename.substring(filename.length()-3, filename.length());
			//if the file as required extension, download/save the file
			if(extension.equals(stFileExt)) {
				//get FileName from URL
				String[] mapTit= url.split("/");
				FileTitle = mapTit[mapTit.length-1];
				
				//create the download directory if it does not exist
				File directory = new File(stFileDir);
				if(!directory.isDirectory()) {
					directory.mkdirs();
				}
				new DownloadFileAsync().execute(url);
			} else {
				view.loadUrl(url);
			}
			return true;
		}
		
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// Dismisses any earlier loading dialog so that only one is shown when pages start back
			// to back.
			if (prDialog != null) prDialog.dismiss();
			prDialog = ProgressDialog.show(MapWebActivity.this, null, "loading, please wait...");
			prDialog.setCancelable (true);
		}

		public void onLoadResource(WebView view, String url) {

		}

		public void onPageFinished(WebView view, String url) {
			prDialog.dismiss();
		}
		
	} //end of WebViewClient class
	/*** 
	 * Initialize the Progress dialog properties
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
        switch (id) {
        // onPreExecute removes the cached dialog first, so this case runs for each download and
        // picks up the current FileTitle.
        case DIALOG_DOWNLOAD_PROGRESS: // we set this to 0
            mProgressDialog = new ProgressDialog(this);
            mProgressDialog.setTitle(FileTitle);
            mProgressDialog.setMessage("Downloading file..");
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            mProgressDialog.setCancelable(true);
            mProgressDialog.show();
            return mProgressDialog;
		default:
            return null;
        }
	}
	/**
	 * Background Async Task to download file
	 * */
	class DownloadFileAsync extends AsyncTask<String, String, String> {
		
		@Override
		protected void onPreExecute() {
		    super.onPreExecute();
		    // Removing before showing forces a fresh dialog instead of reusing the cached one with
		    // an older title.
		    removeDialog(DIALOG_DOWNLOAD_PROGRESS);
		    showDialog(DIALOG_DOWNLOAD_PROGRESS);
		}

		@Override
		protected String doInBackground(String... params) {
			int count;
			
		    try {
		    	String filename="";
		    	
		    	URL url = new URL(params[0]);
		    	URLConnection conexion = url.openConnection();
		        conexion.connect();
		        // this will be useful so that you can show a tipical 0-100% progress bar
		        int lenghtOfFile = conexion.getContentLength();
		        
		        //get filename from URL
				String[] tmp = params[0].split("/");
				// Uses the same name rule as the link handler, so the file is saved in stFileDir
				// under its last URL segment.
				filename = stFileDir + tmp[tmp.length-1]; //get filename from URL
		        // download the file
		        InputStream input = new BufferedInputStream(url.openStream(), 8192);
		        OutputStream output = new FileOutputStream(filename);
		        byte data[] = new byte[1024];
		        long total = 0;
		        while ((count = input.read(data)) != -1) {
		            // The percent uses long arithmetic: 512 of 2048 bytes gives 51200/2048 = 25;
		            // it is skipped when the server reports no length.
		            total += count;
		            // publishing the progress....
		            if (lenghtOfFile > 0) publishProgress(""+(int)((total*100)/lenghtOfFile));
		            output.write(data, 0, count);
		        }
		        // flushing output
		        output.flush();
		        // closing streams
		        output.close();
		        input.close();
		        
				// Only for zip downloads are the saved archive and the external-storage maps
				// folder passed to Decompress.
				if(stFileExt.equals("zip")){
					String zipFile = filename;
					String unzipLocation = Environment.getExternalStorageDirectory() + "/privivia/maps/";
					
					Decompress d = new Decompress(zipFile, unzipLocation);
					d.unzip();
				}
		        
		    } catch (Exception e) {
		    	// The exception text becomes the result, which onPostExecute shows in a toast;
		    	// null means success.
		    	return e.toString();
		    }
		    
		    return null;
		}
		
		
		protected void onProgressUpdate(String... progress) {
		     // Runs on the UI thread with the percent string built in doInBackground.
		     mProgressDialog.setProgress(Integer.parseInt(progress[0]));
		}

		@Override
		protected void onPostExecute(String error) {
			// Closes the progress dialog on both success and failure, before any error toast.
			dismissDialog(DIALOG_DOWNLOAD_PROGRESS);
			if (error != null)
				Toast.makeText(MapWebActivity.this, "Download failed: " + error, Toast.LENGTH_LONG).show();
		}
 
	}
	
}
