/*
 * Builds the process-wide state when the app starts. It first configures Fresco's image pipeline,
 * then creates the metadata, preferences, database, caches, sync, media, download, forum and
 * analytics objects and stores them in public fields. The order of construction matters because
 * later objects take earlier ones: both settings objects read the metadata, the database reads
 * metadata and preferences, the feed cache wraps the database, and the download singleton receives
 * the broadcast action. Activities started through this context are forced into a new task.
 */
package com.appyet.context;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import androidx.recyclerview.widget.RecyclerView;

import com.appyet.data.FeedDatabase;
import com.appyet.exoplayer.ExoDownLoadManger;
import com.appyet.exoplayer.MediaManager;
import com.appyet.metadata.Metadata;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.ImageTranscoderType;
import com.facebook.imagepipeline.core.MemoryChunkType;
import com.facebook.imagepipeline.memory.BitmapPoolType;
import com.facebook.imagepipeline.memory.PoolConfig;
import com.facebook.imagepipeline.memory.PoolFactory;
import com.facebook.imagepipeline.platform.PlatformDecoderOptions;

import app.analytics.Analytics;
import app.core.service.ForumService;
import app.core.storage.ForumStore;
import app.core.storage.Preferences;
import app.core.storage.ThemeManager;
import app.core.storage.UISettings;
import app.feed.cache.FeedCache;
import app.feed.cache.ViewTracker;
import app.feed.fetch.SyncManager;

/** The app: creates once, at start, every service that the screens read. */
public class ApplicationContext extends Application {
    public Metadata metadata;
    public Preferences preferences;
    public UISettings uiSettings;
    public ThemeManager themeManager;
    public FeedDatabase db;
    public FeedCache feedCache;
    public SyncManager syncManager;
    public MediaManager mediaManager;
    public ForumService forumService;
    public ForumStore forumStore;
    public Analytics analytics;
    public ViewTracker viewTracker;
    public RecyclerView.RecycledViewPool recycledViewPool;
    public boolean adsDisabled;
    public Long playingFeedItemId;
    public int playState;
    /** The broadcast sent when a download or a sync changes the items. */
    public String downloadAction;

    @Override
    public void onCreate() {
        super.onCreate();
        // Fresco is set to work without native code: buffer memory chunks, the Java transcoder, a
        // dummy bitmap pool, and native code turned off in the experiment settings.
        ImagePipelineConfig.Builder builder = ImagePipelineConfig.newBuilder(this)
                .setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY)
                .setImageTranscoderType(ImageTranscoderType.JAVA_TRANSCODER)
                .setPoolFactory(new PoolFactory(PoolConfig.newBuilder().setBitmapPoolType(BitmapPoolType.DUMMY).build()));
        builder.experiment().setNativeCodeDisabled(true);
        builder.experiment().setPlatformDecoderOptions(new PlatformDecoderOptions(true, true));
        // Initialized before the services below are built, so the image pipeline is ready for any
        // view that loads images.
        Fresco.initialize(this, builder.build(), null, false);

        // Prefixed with the package name, so a package com.x gives com.x.DOWNLOAD. It must be set
        // before ExoDownLoadManger.init, which passes it on to the tracker that broadcasts it.
        downloadAction = getPackageName() + ".DOWNLOAD";
        metadata = Metadata.load(this);
        preferences = new Preferences(this);
        uiSettings = new UISettings(metadata.MetadataSetting);
        themeManager = new ThemeManager(metadata.MetadataSetting);
        // The database needs the metadata to seed its tables when first created, and the
        // preferences to filter and sort item queries.
        db = new FeedDatabase(this, metadata, preferences);
        feedCache = new FeedCache(db);
        syncManager = new SyncManager(this);
        // Creates the static download singleton, which also resumes the downloads that were stored
        // earlier.
        ExoDownLoadManger.init(this, downloadAction);
        mediaManager = new MediaManager(this);
        forumService = new ForumService(metadata);
        forumStore = new ForumStore(this);
        analytics = new Analytics();
        viewTracker = new ViewTracker();
        recycledViewPool = new RecyclerView.RecycledViewPool();
    }

    /** The number of syncs running. */
    public int getSyncCount() {
        // Passes the question on to the sync manager built in onCreate, so it must not be called
        // before onCreate.
        return syncManager.getSyncCount();
    }

    /**
     * Clears only Fresco's in-memory caches; its disk caches stay.
     */
    public void clearMemoryCache() {
        Fresco.getImagePipeline().clearMemoryCaches();
    }

    /** Screens opened from the application context start in a task of their own. */
    @Override
    public void startActivity(Intent intent, Bundle options) {
        // Android requires this flag when an activity is started from a context that is not an
        // activity; the flag is added to the caller's own intent.
        super.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), options);
    }

    @Override
    public void startActivity(Intent intent) {
        // Delegates so that both overloads add the flag.
        startActivity(intent, null);
    }
}
