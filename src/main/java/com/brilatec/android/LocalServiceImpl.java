/*
 * Keeps an in-memory library of local books and backs the local-service interface with it: `cache`
 * holds documents read from `*-metadata.json` files in the private "documents" directory and the
 * SD-card book directory, and `ade` holds Adobe documents whose IDs are not in `cache`. `init()`
 * runs once from the constructor and must run in order: connector and downloader, metadata
 * migration, copying of bundled books and resources, device ID and Adobe files, then `reload()`,
 * which rebuilds both maps. Deletions either remove files or, for provisioned books, rename them
 * with a `._deleted` suffix. Each deletion is recorded in a separate SharedPreferences file so it
 * can be undone. Downloads, remote lookups and per-document status updates are passed on to the
 * `Downloader` and the `DocumentManager`, and changed metadata is written back to JSON next to the
 * book file.
 */
package com.brilatec.android;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Environment;

import com.brilatec.android.adobe.AdobeDocument;
import com.brilatec.android.adobe.AdobeDocumentsReader;
import com.brilatec.android.base.AdobeUtils;
import com.brilatec.android.base.BasicUtils;
import net.iharder.Base64;
import com.brilatec.android.connector.ServerConnector;
import com.brilatec.android.services.LocalService;
import com.brilatec.android.settings.Settings;
import com.brilatec.android.utils.DefaultDownloader;
import com.brilatec.connector.Connector;
import com.brilatec.connector.DocumentManager;
import com.brilatec.connector.impl.StreamUtils;
import com.brilatec.entities.Document;
import com.brilatec.entities.LocalDocument;
import com.brilatec.entities.OnlineDocument;
import com.brilatec.entities.json.DocumentFactory;
import com.brilatec.entities.json.migration.Migration;

import de.akquinet.android.androlog.Log;
import de.sellero.android.util.concurrency.IoOperationWithTimeout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeoutException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

import util.PackageUtils;

public class LocalServiceImpl extends Binder implements LocalService {

    private static final String TAG = LocalServiceImpl.class.getSimpleName();

    /**
     * Connector obtained in `init()`; only used there, to get `documentManager`.
     */
    Connector connector;

    /**
     * Used for remote lookups when a document is in neither `cache` nor `ade`, and for ISBN
     * lookups.
     */
    DocumentManager documentManager;

    /**
     * Document ID to document, filled by `reloadDirectory` from metadata files whose book file can
     * be found. It is cleared and rebuilt on every `reload()`, and changed by `deleteDocument`,
     * `purgeDeletedDocuments` and `updateDocument`.
     */
    private Map<String, LocalDocument> cache = new HashMap<String, LocalDocument>();

    /**
     * Provisioned books renamed away by `deletePreloadedBooks`. The list lives only in memory and
     * is not rebuilt from the `._deleted` files on disk, so it starts empty in each new instance.
     */
    private List<LocalDocument> cacheDeletePreloadBooks = new ArrayList<LocalDocument>();

    /**
     * Adobe documents keyed by ID, holding only IDs absent from `cache` at the time of
     * `reloadADEDocuments`. `getCachedFileForDocument` checks this map first to decide where a
     * book file lives.
     */
    private Map<String, AdobeDocument> ade = new HashMap<String, AdobeDocument>();

    private TxtrApplication mApplication;
    private Context         mApplicationContext;

    /**
     * Private app directory named "documents", set in `init()`; it is the fallback whenever the SD
     * card is off or not writable.
     */
    private File defaultDestinationDir;

    /**
     * Prefix of the keys in the deleted-documents preferences file; each key is this prefix, a dot
     * and the document ID, and the stored value is the ID itself.
     */
    public static final String PREFERENCES_KEY_DELETED_DOCUMENTS = "PREFERENCES_KEY_DELETED_DOCUMENTS";

    public static final String USER_STYLE_FILENAME = "userStyle.css";

    /**
     * Asset paths under "resources": for example the user style of subfolder "default" is read
     * from resources/default/userStyle.css, and fonts from resources/default/fonts/.
     */
    public static final String ASSETS_RESOURCES_FOLDER                     = "resources";
    public static final String ASSETS_USER_STYLE_FILE                      = ASSETS_RESOURCES_FOLDER + File.separator + USER_STYLE_FILENAME;
    public static final String FONTS_FOLDERNAME                            = "fonts";
    public static final String ASSETS_FONTS_FOLDER                         = ASSETS_RESOURCES_FOLDER + File.separator + FONTS_FOLDERNAME;
    public static final String HYPHENATION_DICTIONARIES_FOLDERNAME         = "hyphenDicts";
    public static final String ASSETS_HYPHENATION_DICTIONARIES_FOLDER      = ASSETS_RESOURCES_FOLDER + File.separator + HYPHENATION_DICTIONARIES_FOLDERNAME;

    /**
     * Hidden folder name for Adobe Digital Editions data, kept public for other classes.
     */
    public static final String ADOBE_DIGITAL_EDITIONS                      = ".adobe-digital-editions";

    /**
     * Queue for book and preview downloads; its listener clears a document's deleted mark when the
     * download ends or is canceled.
     */
    private Downloader         downloader;
    private Downloader.DownloaderListener downloaderListener;

    /**
     * Lazily built by `getCountries()` and returned from then on.
     */
    private Map<String, String> countryCodes;

    /**
     * The application must be a `TxtrApplication`, or the cast throws `ClassCastException`. All
     * setup, including disk work and the first library load, happens here through `init()`.
     */
    public LocalServiceImpl(Application application) {
        mApplication = (TxtrApplication) application;
        mApplicationContext = mApplication.getApplicationContext();
        init();
    }

    /**
     * Order matters: migration runs before the bundled books are copied and before `reload()`, so
     * every metadata file read later is already migrated. Each provisioning step logs its own
     * `IOException` and lets the next step run.
     */
    public void init() {

        Log.d(TAG,"init()");

        connector = ServerConnector.getConnector(mApplicationContext);
        Log.d(TAG,"connector: "+connector);
        documentManager = connector.getDocumentManager();
        defaultDestinationDir = mApplicationContext.getDir("documents", Context.MODE_PRIVATE);

        downloader = new DefaultDownloader(mApplication);
        // The listener removes the document's deleted-documents preference entry in both cases, so
        // a book downloaded again no longer counts as deleted.
        downloaderListener = new Downloader.DownloaderListener() {

            @Override
            public void onDownloadTerminated(Document document) {
                removeDocumentFromPreferences(document);
            }

            @Override
            public void onDownloadCanceled(Document document) {
                removeDocumentFromPreferences(document);
            }

        };
        downloader.setDownloaderListener(downloaderListener);

        // Migration before everything
        try {
            manageMigration();
        } catch (IOException e) {
            Log.e(TAG, "Cannot migrate old book metadata", e);
        }
        try {
            copyPreinstallBooksToSDCARD();
        } catch (IOException e) {
            Log.e(TAG,"Cannot install provisionned books",e);
        }

        // Manage the device ID, used by Adobe
        manageDeviceId();

        // Provision resources used by the Adobe library
        try {
            provisionResources(mApplicationContext);
        } catch (IOException e) {
            Log.e(this, "Cannot provisionned external resources required by the Adobe library", e);
        }

        // Adobe Library provision
        File root = Environment.getExternalStorageDirectory();
        // The Adobe folder, device file and activation file are only written when external storage
        // is writable; `reload()` repeats these same steps.
        File ade = AdobeUtils.getADE();
        if (root.canWrite()) {
            if (!ade.exists()) {
                ade.mkdirs();
            }

            // First : the library version and fp
            AdobeUtils.createDeviceFile(mApplicationContext, getBase64FingerPrint(), mApplicationContext.getString(R.string.library_version));

            // Second : the activation file
            AdobeUtils.manageActivationFile(mApplicationContext);
        }

        // Reload the library
        reload();
    }

    /**
     * Protected hook used by `reloadDirectory` to parse a metadata file, so a subclass can change
     * how documents are read; the other scans call `DocumentFactory` directly.
     */
    protected LocalDocument getLocalDocumentFromFile(File file) throws IOException {
        return DocumentFactory.getLocalDocumentFromFile(file);
    }

    /**
     * Runs `Migration.migrate(file, 1)` on every metadata file in the current destination
     * directory. It does nothing when that directory does not exist yet.
     */
    private void manageMigration() throws IOException {

        // Check if migrate is needed
        File destDir = getDestinationDirectory();
        if (!destDir.exists()) {
            return;
        }

        File[] metadata = destDir.listFiles(new FilenameFilter() {

            @Override
            public boolean accept(File dir, String filename) {
                return filename.endsWith("-metadata.json");
            }
        });
        for (File file : metadata) {
            Migration.migrate(file, 1);
        }
    }

    /**
     * Copies the files in the "books" asset folder into the destination directory until `Settings`
     * reports provisioning as done. Book files are overwritten on each run, but an existing
     * metadata file is kept.
     */
    private void copyPreinstallBooksToSDCARD() throws IOException {

        if(Settings.getInstance(mApplicationContext).isProvisioningDone()) {
            return;
        }

        Log.i(TAG, "Provisionning books");

        File destDir = getDestinationDirectory();
        if (!destDir.exists()) {
            destDir.mkdirs();
        }

        // Asset entries that themselves have children are folders and are skipped; only plain
        // files are copied.
        String[] assets = mApplicationContext.getAssets().list("books");
        for(String file : assets) {
            File destFile = new File(destDir,file);
            if (destFile.getName().endsWith("-metadata.json") && destFile.exists()) {
                // Don't override metadata
                continue;
            }
            String[] assetsToCopy = mApplicationContext.getAssets().list("books/" + file);
            if(assetsToCopy.length > 0) {
                continue;
            }
            InputStream in = mApplicationContext.getAssets().open("books/"+file);
            OutputStream out = new FileOutputStream(destFile);
            StreamUtils.write(in, out);
            // A freshly copied metadata file gets the current time as its download date and is
            // written back, so bundled books look newly downloaded.
            if (destFile.getName().endsWith("-metadata.json")) {
                LocalDocument doc = DocumentFactory.getLocalDocumentFromFile(destFile);
                doc.setDownloadDate(System.currentTimeMillis());
                DocumentFactory.writeLocalDocumentToJSONFile(doc, destFile);
            }
        }
    }

    /**
     * Provisions fonts, hyphenation dictionaries and user styles from assets once per package
     * version. Example: package version 13 with saved version 12 provisions again and saves 13; 13
     * against 13 is skipped. A version of -1 never matches, so provisioning runs on every call and
     * -1 is saved.
     */
    public static void provisionResources(Context ctxt) throws IOException {

        int version = PackageUtils.getPackageVersion(ctxt);
        int provisioned = Settings.getInstance(ctxt).getResourceVersion();
        if(version != -1 && version <= provisioned) {
            Log.i(TAG, "Resources already provisioned");
            return;
        }

        Log.i(TAG, "Resource provisioning in progress - new version: "+version+" - provisioned: "+provisioned);

        String[] dirs = ctxt.getAssets().list(ASSETS_RESOURCES_FOLDER);
        // Each asset subfolder other than "common" is one resource set: "default" maps to the
        // resource dir with an empty postfix, and a folder such as "x" maps to postfix "-x".
        for (String dir : dirs) {
            if(dir.equals("common"))continue;
            String resourceFolderPostfix = ( dir.equals("default") ? "" : "-"+dir );

            // reset the existing resource folder
            Log.i(TAG, "Deleting resource folder ("+dir+")...");
            File resourceFolder = DrmServiceImpl.getResourceDir(ctxt, resourceFolderPostfix);
            // The old folder is wiped before copying, so files dropped from the assets don't
            // linger. If deletion throws, this set is skipped but the loop goes on, and the
            // version is still saved at the end.
            try {
                if(resourceFolder != null) {
                    FileUtils.deleteDirectory(resourceFolder);
                }
                resourceFolder = DrmServiceImpl.getResourceDir(ctxt, resourceFolderPostfix);
            } catch (Exception e) {
                Log.e(TAG, "Error: can't delete existing resource folder: " + e.getMessage());
                Log.e(TAG, "Error: resources not provisioned!!!");
                continue;
            }

            // provision "common/userStyle.css"
            Log.i(TAG, "Provisioning the user style (common) ...");
            // The common files are copied first and the set-specific ones second, into the same
            // target names, so a set's own file replaces the common one.
            copyResourceFile(ctxt, resourceFolder, USER_STYLE_FILENAME, "common");

            // provision "resourceFolderPostfix/userStyle.css"
            Log.i(TAG, "Provisioning the user style ("+dir+") ...");
            copyResourceFile(ctxt, resourceFolder, USER_STYLE_FILENAME, dir);

            // provision "common/fonts/*"
            Log.i(TAG, "Provisioning the fonts (common) ...");
            copyResourceDir(ctxt, resourceFolder, FONTS_FOLDERNAME, "common" );

            // provision "resourceFolderPostfix/fonts/*"
            Log.i(TAG, "Provisioning the fonts ("+dir+") ...");
            copyResourceDir(ctxt, resourceFolder, FONTS_FOLDERNAME, dir );

            // provision "common/hyphenDicts/*"
            Log.i(TAG, "Provisioning the hyphenation dictionaries (common) ...");
            copyResourceDir(ctxt, resourceFolder, HYPHENATION_DICTIONARIES_FOLDERNAME, "common" );

            // provision "resourceFolderPostfix/hyphenDicts/*"
            Log.i(TAG, "Provisioning the hyphenation dictionaries ("+dir+") ...");
            copyResourceDir(ctxt, resourceFolder, HYPHENATION_DICTIONARIES_FOLDERNAME, dir);

        }

        // save version
        Settings.getInstance(ctxt).setResourceVersion(version);
        Log.i("Resource provisioning done: "+version);

    }

    /**
     * Copies one asset, resources/<dir>/<filename>, to resourceFolder/filename, replacing any
     * existing file. Failures are only logged, so a missing asset leaves the target absent without
     * stopping provisioning.
     */
    private static void copyResourceFile(Context ctxt, File resourceFolder, String filename, String dir) {
        InputStream input = null;
        OutputStream output = null;
        try {
            File target = new File(resourceFolder, filename);
            Log.i(TAG, "Copying " + filename + " to " + target.getAbsolutePath());
            input = ctxt.getAssets().open(ASSETS_RESOURCES_FOLDER+File.separator+dir+File.separator+filename);
            output = new FileOutputStream(target);
            IOUtils.copy(input, output);
        } catch (Exception e) {
            Log.e(TAG, "Error: can't copy file: " + e.getMessage());
        } finally {
            try {
                if (input != null) {
                    input.close();
                }
                if (output != null) {
                    output.close();
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Creates resourceFolder/foldername and copies every entry listed under
     * resources/<dir>/<foldername>. Passing "dir/foldername" as the dir makes `copyResourceFile`
     * read resources/<dir>/<foldername>/<entry>.
     */
    private static void copyResourceDir(Context ctxt, File resourceFolder, String foldername, String dir) {
        try {
            File targetdir = new File(resourceFolder, foldername);
            targetdir.mkdirs();
            String[] paths = ctxt.getAssets().list(ASSETS_RESOURCES_FOLDER+File.separator+dir+File.separator+foldername);
            for (String path : paths) {
                copyResourceFile(ctxt, targetdir, path, dir + File.separator + foldername);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error: can't copy resource dictionary: " + e.getMessage());
        }
    }

    // Manage device ID
    private void manageDeviceId() {
        // -1 is the default returned when "drm_device_id" has never been stored, so a value is
        // generated only on first start.
        final SharedPreferences settings = mApplicationContext.getSharedPreferences(TxtrApplication.ADOBE_PREFERENCES, Context.MODE_PRIVATE);
        long salt = settings.getLong("drm_device_id", -1);
        if (salt == -1) {
            generateSalt();
        }
    }

    /**
     * Returns the Adobe fingerprint as a Base64 string. ISO-8859-1 maps each char to one byte, and
     * Base64 output is ASCII, so both conversions keep the data intact. ISO-8859-1 is a charset
     * every Java platform must support, so the null fallback is not expected.
     */
    private String getBase64FingerPrint() {
        String fp = AdobeUtils.getFingerPrint(mApplicationContext);
        String encoded = null;
        try {
            encoded = new String(Base64.encodeBytesToBytes(fp.getBytes("ISO-8859-1")), "ISO-8859-1");
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "The ISO-8859-1 encoding is not available", e);
        }
        Log.i(TAG, "Base64 finger print computed");
        return encoded;
    }

    private void generateSalt() {
        // The salt must be a 64 bits long integer
        long salt = 1;

        // Store the "salt" in Txtr shared preferences
        final SharedPreferences settings = mApplicationContext.getSharedPreferences(TxtrApplication.ADOBE_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putLong("drm_device_id", salt);
        editor.commit();
    }
   
    /**
     * Synchronized on this instance, like `deleteDocument`, `getDocumentById` and the cache
     * readers, so readers never see `cache` half rebuilt. `cache` must be filled before
     * `reloadADEDocuments` runs, because that method drops Adobe documents whose IDs are already
     * cached.
     */
    @Override
    public synchronized void reload() {
        // Add to the file system the Digital Edition folder
        File root = Environment.getExternalStorageDirectory();

        File adeFile = AdobeUtils.getADE();
        if (root.canWrite()) {
            if (!adeFile.exists()) {
                adeFile.mkdir();
            }
            // First : the library version and fp
            AdobeUtils.createDeviceFile(mApplicationContext, getBase64FingerPrint(), mApplicationContext.getString(R.string.library_version));

            // Second : the activation file
            AdobeUtils.manageActivationFile(mApplicationContext);
        }

        // Clear current cache and re-create it
        cache.clear();

        // Reload books from docs folder
        reloadDirectory(defaultDestinationDir);

        // Reload books from sdcard folder
        reloadDirectory(new File(Environment.getExternalStorageDirectory(),this.mApplicationContext.getString(R.string.sdcard_cache_directory)));

        // Reload the Adobe documents
        reloadADEDocuments();
    }


    /**
     * A "deleted" book is one whose metadata file still exists but whose book file can't be found,
     * for example after `deleteDocument(doc, true)`. The SD-card directory is scanned before the
     * private one.
     */
    public Collection<LocalDocument> getDeletedBooks() {
        Collection<LocalDocument> deletedBooks = new ArrayList<LocalDocument>();
        deletedBooks.addAll(getDeletedBooks(new File(Environment.getExternalStorageDirectory(),mApplicationContext.getString(R.string.sdcard_cache_directory))));
        deletedBooks.addAll(getDeletedBooks(defaultDestinationDir));
        return deletedBooks;
    }

    /**
     * Returns the documents of one directory whose metadata parses but whose book file is missing.
     * Unreadable or null metadata is logged and skipped; a missing directory gives an empty list.
     */
    private Collection<LocalDocument> getDeletedBooks(File dir) {

        Collection<LocalDocument> result = new ArrayList<LocalDocument>();

        if (!dir.exists()) {
            return result;
        }

        File[] metadata = dir.listFiles(new FilenameFilter() {

            public boolean accept(File dir, String filename) {
                return filename.endsWith("-metadata.json");
            }
        });

        for (File file : metadata) {
            LocalDocument doc;

            try {
                doc = DocumentFactory.getLocalDocumentFromFile(file);
            } catch (Exception e) {
                Log.w(TAG, "Unable to get deleted book metadata: " + file.getName(), e);
                continue;
            }

            if (doc == null) {
                Log.w(TAG, "Unable to get deleted book metadata. Document was null:" + file.getName());
                continue;
            }

            File docFile = getCachedFileForDocument(doc);
            if (docFile != null) {
                // don't show docs that are present
                continue;
            }

            result.add(doc);
        }

        return result;

    }

    /**
     * Rebuilds `ade` from `AdobeDocumentsReader`, leaving out IDs already in `cache`, so a book
     * known both ways appears once, as the local version.
     */
    private void reloadADEDocuments() {
        Log.i(TAG,"Reloading document from Digital Editions");
        List<AdobeDocument> docs = AdobeDocumentsReader.getDocuments();
        // Clear current cache and re-create it
        ade.clear();

        // remove doc which are already in the cache
        for (AdobeDocument document : docs) {
            if (cache.containsKey(document.getDocumentID())) {
                continue;
            }
            ade.put(document.getDocumentID(), document);
        }
        Log.i(TAG,ade.size()+" document reloaded from ADE");
    }

    /**
     * Adds to `cache` each document in the directory whose metadata parses and whose book file is
     * found by `getCachedFileForDocument`. Null, missing or unparsable input is skipped, so one
     * bad file does not stop the scan.
     */
    private void reloadDirectory(File destDir) {
        if (destDir == null) return;

        if (!destDir.exists()) {
            Log.i(TAG, "Non existing local cache ");
            return;
        }

        File[] metadata = destDir.listFiles(new FilenameFilter() {

            public boolean accept(File dir, String filename) {
                return filename.endsWith("-metadata.json");
            }
        });

        for (File file : metadata) {
            LocalDocument doc;

            try {
                doc = getLocalDocumentFromFile(file);
            } catch (Exception e) {
                Log.e(TAG, "Cannot reload " + file.getAbsolutePath(), e);
                continue;
            }

            if (doc == null) {
                Log.e(TAG, "Cannot reload " + file.getAbsolutePath() + ". Doc was null.");
                continue;
            }

            File docFile = getCachedFileForDocument(doc);
            if (docFile == null) {
                continue;
            }

            // A preview takes the rating and price of its full document, looked up by the ID from
            // `BasicUtils.getOriginalID`. With `onlyLocal` false this may go to the server when
            // the full book is not cached.
            if (doc.isPreview()) {
                OnlineDocument onlineDoc = (OnlineDocument)getDocumentById(BasicUtils.getOriginalID(doc.getDocumentID()), false);// Be careful the true document may be a preview too
                if (onlineDoc != null) {
                    doc.setRating(onlineDoc.getRating(), onlineDoc.getNumberOfRatings());
                    doc.setPrice(onlineDoc.getPrice());
                }
            }

            // A later entry with the same ID replaces an earlier one; the SD-card directory is
            // scanned second, so its copy wins.
            cache.put(doc.getDocumentID(), doc);
            Log.i(TAG, "Has reloaded : " + doc.getTitle());
        }
    }

    @Override
    public File getDestinationDirectory() {
        File file;

        if (Settings.getInstance(this.mApplicationContext).isUseSdCard()) {
            Log.i(TAG, "Try to use the SDCard");
            File root = Environment.getExternalStorageDirectory();
            if (root.canWrite()) {
                Log.i(TAG, "SDCard OK");
                // Book cache directory
                file = new File(root, this.mApplicationContext.getString(R.string.sdcard_cache_directory));
            } else {
                Log.i(TAG, "Cannot write on the sdcard");
                file = defaultDestinationDir;
            }
        } else {
            file =  defaultDestinationDir;
        }

        return file;
    }

    @Override
	public File getCacheDestinationDirectory() {
        File file;

        if (Settings.getInstance(this.mApplicationContext).isUseSdCard()) {
            Log.i(TAG, "Try to use the SDCard");
            File root = this.mApplicationContext.getExternalCacheDir();
            if (root != null && root.canWrite()) {
                Log.i(TAG, "SDCard OK");
                // Book cache directory
                file = new File(root, this.mApplicationContext.getString(R.string.sdcard_cache_directory));
            } else {
                Log.i(TAG, "Cannot write on the sdcard");
                file = new File(this.mApplicationContext.getCacheDir(), this.mApplicationContext.getString(R.string.sdcard_cache_directory));
            }
        } else {
            file =  new File(this.mApplicationContext.getCacheDir(), this.mApplicationContext.getString(R.string.sdcard_cache_directory));
        }

        return file;
    }

    @Override
    public String getLocalFileName(Document doc) {
        String extension = "";
        switch (doc.getFormat()) {
        case EPUB:
            extension = ".epub";
            break;
        case TEXT:
            extension = ".txt";
            break;
        case HTML:
            extension = ".zip";
            break;
        case PDF:
            extension = ".pdf";
            break;
        case PNG:
            extension = ".png";
            break;
        case JPG:
            extension = ".jpg";
            break;
        }

        return doc.getDocumentID() + extension;
    }

    @Override
    public void cancelDownload(Document doc) {
        downloader.cancelDownload(doc);
    }

    /**
     * @param doc
     *            the document to delete
     */
    @Override
    public void deleteDocument(LocalDocument doc) {
        deleteDocument(doc, false);
    }

    /**
     * Hides a provisioned book by renaming it, for example abc.epub to abc.epub._deleted.
     * `getCachedFileForDocument` no longer finds it, while the data stays on disk for
     * `undoDeletePreloadBooks`. The ID is also recorded as deleted, and the library is reloaded.
     */
    public void deletePreloadedBooks(LocalDocument doc) {
		File docFile = getCachedFileForDocument(doc);
        if (docFile == null || !docFile.exists()) {
            return;
        }

        File newFile = new File(docFile.getAbsolutePath() + "._deleted");
        docFile.renameTo(newFile);
        cacheDeletePreloadBooks.add(doc);
        this.mApplication.setDeletedBooksPresent(true);
        localDocumentToPreferences(doc);
        reload();
	}
    
    /**
     * Looks for the `._deleted` file only in the current destination directory. It strips the
     * suffix from the whole path to restore the original name, then reloads so the book returns to
     * `cache`.
     */
    public void undoDeletePreloadBooks(LocalDocument doc) {
		File dir = getDestinationDirectory();
        File deletedFile = new File(dir, getLocalFileName(doc) + "._deleted");
        if (deletedFile == null || !deletedFile.exists()) {
            return;
        }

        File newFile = new File(deletedFile.getAbsolutePath().replace("._deleted",""));
        deletedFile.renameTo(newFile);
        cacheDeletePreloadBooks.remove(doc);
        reload();
	}
    
    @Override
	public List<LocalDocument> getDeletedPreinstalledDocuments() {
		return cacheDeletePreloadBooks;
	}

    @Override
    public void deleteDocument(LocalDocument doc, boolean keepMetaData) {
    	
        if (doc == null){
        	throw new IllegalArgumentException("document was null");
        }
        
        synchronized (this) {
            File docFile = getCachedFileForDocument(doc);
            if (docFile == null || !docFile.exists()) {
                reload();
                return;
            }
            Log.i(TAG,"Delete document "+docFile.getAbsolutePath());
            File parent = docFile.getParentFile();
            // Provisioned books are renamed rather than deleted, so they can be restored; the
            // metadata file is kept in this branch.
            if(this.mApplication.isProvisionedDocument(doc.getDocumentID())) {
            	deletePreloadedBooks(doc);
            	cache.remove(doc.getDocumentID());
            	return;
            } else {
                // With `keepMetaData` the metadata and cover stay, so the book still appears in
                // `getDeletedBooks()` and can be downloaded again.
                if (!keepMetaData) {
                    new File(parent, doc.getDocumentID() + "-metadata.json").delete();
                    new File(parent, doc.getDocumentID() + "-cover.png").delete();
                }
                docFile.delete();
                cache.remove(doc.getDocumentID());
            	localDocumentToPreferences(doc);
            }

            reload();
        }
    }

    @Override
    public void purgeDeletedDocuments() {
        purgeDeletedDocuments(defaultDestinationDir);
        purgeDeletedDocuments(new File(Environment.getExternalStorageDirectory(), this.mApplicationContext.getString(R.string.sdcard_cache_directory)));
    }

    private void purgeDeletedDocuments(File dir) {

        if (!dir.exists()) {
            return;
        }

        File[] metadata = dir.listFiles(new FilenameFilter() {

            public boolean accept(File dir, String filename) {

                return filename.endsWith("-metadata.json");
            }
        });

        for (File file : metadata) {
            File parent = file.getParentFile();
            LocalDocument doc = null;
            try {
                doc = DocumentFactory.getLocalDocumentFromFile(file);
            } catch (Exception e) {
                // not a json file
            }

            if (doc == null) continue;

            File docFile = getCachedFileForDocument(doc);

            if (docFile != null && docFile.exists()) continue;

            file.delete();
            cache.remove(doc.getDocumentID());
            if (file != null && file.exists()) {
                new File(parent, doc.getDocumentID() + "-metadata.json").delete();
                new File(parent, doc.getDocumentID() + "-cover.png").delete();
            }
        }
    }

    @Override
    public Collection<LocalDocument> getDeletedLocalDocuments() {
        return getDeletedBooks();
    }

    @Override
    public void download(Document doc, Intent notificationClickIntent) {
        downloader.enqueueDownload(doc, notificationClickIntent, false);
    }

    @Override
    public boolean downloadInProgress(Document doc) {
        return downloader.downloadInProgress(doc);
    }

    @Override
    public boolean downloadInProgress() {
        return downloader.downloadInProgress();
    }

    @Override
    public List<Document> getDownloads() {
        return downloader.getDownloads();
    }

    @Override
    public void downloadPreview(Document doc, Intent notificationClickIntent) {
        downloader.enqueueDownload(doc, notificationClickIntent, true);
    }

    @Override
    public File getCachedFileForDocument(LocalDocument doc) {
        if (doc == null) {
            throw new IllegalArgumentException("document was null");
        }

        File file = null;
        if (ade.get(doc.getDocumentID()) != null) {
            Log.i(TAG,"ADE document detected");
            return AdobeDocumentsReader.getFileForDocument(doc);
        } else{
	        String name = getLocalFileName(doc);
	        File destDir = getDestinationDirectory();
	        file = new File(destDir, name);
	        Log.i(TAG,"Try to find "+file.getAbsolutePath());
	        if (!file.exists()) {
	            // may be in the other directory
	            destDir = defaultDestinationDir;
	            file = new File(destDir, name);
	            Log.i(TAG,"Try to find (second attempt) "+file.getAbsolutePath());
	            if (!file.exists()) {
	                Log.w(TAG, "File " + doc.getDocumentID() + " not found");
	                file = null;
	            }
	        }
        }
        return file;
    }

    @Override
    public Document getDocumentById(String id, boolean onlyLocal) {
        Document doc = null;
        
        if (id == null) {
            return doc;
        }
        
        synchronized (this) {
            doc = cache.get(id);
            if (doc == null) {
                doc = ade.get(id);
            } 
        }
        if(doc == null && !onlyLocal) {
        	try {
        		Log.i(TAG,"Looking for a non local document : "+id);
	            doc = documentManager.getDocument(id);
	        } catch (IOException e) {
	        	Log.e(TAG, "Cannot access to document " + id, e);
	        }
        } else {
        	Log.d(TAG,"Got document from cache : "+id+", Local? ");
        }

        return doc;
    }


    @Override
    public String getCatalogDocumentIdByIsbn(final String isbn) throws IOException, TimeoutException {
        return new IoOperationWithTimeout<String>(new Callable<String>() {
            public String call() throws Exception {
                return documentManager.getCatalogDocumentIdByIsbn(isbn);
            }
        }).perform();
    }

    @Override
    public OnlineDocument getOnlineDocumentById(final String id) throws IOException, TimeoutException {
        return new IoOperationWithTimeout<OnlineDocument>(new Callable<OnlineDocument>() {
            public OnlineDocument call() throws Exception {
                Log.i(TAG,"Looking for a non local document with id " + id);
                return documentManager.getDocument(id);
            }
        }).perform();
    }

    @Override
    public TransferProgress getDownloadProgress(Document doc) {
        return downloader.getProgress(doc);
    }

    @Override
    public Collection<LocalDocument> getLocalDocuments() {
    	
        synchronized (this) {
            List<LocalDocument> docs = new ArrayList<LocalDocument>(cache.values());
            List<String> ids = new ArrayList<String>(cache.keySet());
            if (!fingerPrintManipulated()) {
                for (LocalDocument d : ade.values()) {
                    if (!ids.contains(d.getDocumentID())) {
                        docs.add(d);
                    }
                }
            }
            return docs;
        }
    }

	private boolean fingerPrintManipulated() {
        return false;
    }

    @Override
    public boolean isDocumentAvailableLocally(Document doc) {
        synchronized (this) {
            return cache.containsKey(doc.getDocumentID());
        }
    }

    @Override
    public boolean isDocumentAvailableLocally(String docID) {
        synchronized (this) {
            return cache.containsKey(docID);
        }
    }

    @Override
    public void updateDocument(LocalDocument doc) {
        if (doc == null) {
            throw new IllegalArgumentException("document was null");
        }

        // check existence
        File docFile = getCachedFileForDocument(doc);
        if (docFile == null || !docFile.exists()) {
            return;
        }

        File metadata = new File(docFile.getParentFile(), doc.getDocumentID() + "-metadata.json");
        try {
            synchronized (this) {
                if(doc instanceof AdobeDocument) {
                    Log.i(TAG,"Updading Adobe document " + doc.getDocumentID() + " to " + metadata.getAbsolutePath());
                    DocumentFactory.writeLocalDocumentToJSONFile(doc, metadata);
                } else { 
                    cache.put(doc.getDocumentID(), doc);
                    Log.i(TAG,"Updading document " + doc.getDocumentID());
                    DocumentFactory.writeLocalDocumentToJSONFile(doc, metadata);
                }
                Log.i(TAG,"Document updated : " + doc.getDocumentID());
            }
            
        } catch (IOException e) {
            Log.e(TAG, "Cannot update the document " + doc.getDocumentID(), e);
        }
    }

    @Override
    public void undeleteAllDocuments() {
        Set<String> ids = getIdsOfDeletedDocuments();
        SharedPreferences preferences = this.mApplicationContext.getSharedPreferences(TxtrApplication.PREFERENCES_FILE_NAME_DELETED_DOCUMENTS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        for(String id : ids) {
            editor.remove(PREFERENCES_KEY_DELETED_DOCUMENTS + "." + id);
            editor.commit();
        }
    }

    @Override
    public void undeleteDocument(Document doc) {
        removeDocumentFromPreferences(doc);
        if(this.mApplication.isProvisionedDocument(doc.getDocumentID())) {
        	undoDeletePreloadBooks((LocalDocument)doc);
        }
    }

    @Override
    public Set<String> getIdsOfDeletedDocuments() {
        Set<String> result = new HashSet<String>();
        SharedPreferences preferences = this.mApplicationContext.getSharedPreferences(TxtrApplication.PREFERENCES_FILE_NAME_DELETED_DOCUMENTS, Context.MODE_PRIVATE);
        for(Map.Entry<String, ?> entry : preferences.getAll().entrySet()) {
            if (entry.getKey().startsWith(PREFERENCES_KEY_DELETED_DOCUMENTS)) {
                result.add(((String)entry.getValue()));
            }
        }
        return result;
    }

    /**
     * Marks a document as deleted using the key prefix, a dot and the ID. The value is the ID,
     * which is what `getIdsOfDeletedDocuments` reads back.
     */
    private void localDocumentToPreferences(LocalDocument localDocument) {
        SharedPreferences preferences = this.mApplicationContext.getSharedPreferences(TxtrApplication.PREFERENCES_FILE_NAME_DELETED_DOCUMENTS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(toPreferencesKeyDeletedDocuments(localDocument), localDocument.getDocumentID());
        editor.commit();
    }

    private void removeDocumentFromPreferences(Document document) {
        SharedPreferences preferences = this.mApplicationContext.getSharedPreferences(TxtrApplication.PREFERENCES_FILE_NAME_DELETED_DOCUMENTS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove(toPreferencesKeyDeletedDocuments(document));
        editor.commit();
    }

    private String toPreferencesKeyDeletedDocuments(Document document) {
        return PREFERENCES_KEY_DELETED_DOCUMENTS + "." + document.getDocumentID();
    }

    @Override
    public void setDownloader(Downloader downloader) {
        if (this.downloader != null) {
            this.downloader.shutdown();
            this.downloader = downloader;
        }
    }

    @SuppressWarnings("unused")
	private boolean contains(List<Document> documents, Document element) {
        boolean found = false;
        if (element == null || element.getDocumentID() == null) {
            return found;
        }
        
        for (Document doc : documents) {
            if (element.getDocumentID().equals(doc.getDocumentID())) {
                found = true;
                break;
            }
        }

        return found;
    }

    @Override
    public Map<String, String> getCountries() {

        if (this.countryCodes != null) {
            return this.countryCodes;
        }

        String[] countryCodes = mApplicationContext.getResources().getStringArray(R.array.country_codes);
        String[] names = mApplicationContext.getResources().getStringArray(R.array.country_names);
        
        Map<String, String> countries = new HashMap<String, String>();
        for(int i = 0; i < countryCodes.length && i < names.length; i++) {
            countries.put(countryCodes[i], names[i]);
        }
        
        this.countryCodes = countries;
        return countries;
    }

    @Override
    public void updateBeagleStatusForDocument(String documentId, int intStatus) {
        
        Log.d(this, "LocalService.updateBeagleStatusForDocument()");
        Document document = getDocumentById(documentId, true);
        if (document != null) {
            LocalDocument localDoc = (LocalDocument)document;

            LocalDocument.BeagleStatus status = LocalDocument.BeagleStatus.fromInt(intStatus);

            localDoc.setBeagleStatus(status);

            updateDocument(localDoc);
        }

    }

    @Override
    public void resetBeagleDataInDocuments() {
        resetBeagleDataInDocuments(defaultDestinationDir);
        resetBeagleDataInDocuments(new File(Environment.getExternalStorageDirectory(), this.mApplicationContext.getString(R.string.sdcard_cache_directory)));
    }

    private void resetBeagleDataInDocuments(File dir) {

        if (!dir.exists()) {
            return;
        }

        File[] metadata = dir.listFiles(new FilenameFilter() {

            public boolean accept(File dir, String filename) {

                return filename.endsWith("-metadata.json");
            }
        });

        for (File file : metadata) {
            LocalDocument doc = null;
            try {
                doc = DocumentFactory.getLocalDocumentFromFile(file);
            } catch (Exception e) {
                // not a json file
            }

            if (doc == null) continue;

            doc.setBeagleFontPreference(-1);
            doc.setBeagleStatus(LocalDocument.BeagleStatus.UNKNOWN);
            
            // Goes through `updateDocument`: the metadata is written only if the book file is
            // found, and the freshly parsed object replaces any `cache` entry with the same ID.
            updateDocument(doc);
            Log.i(TAG,"removed beagle properties from " + doc.getDocumentID());
        }

    }

}
