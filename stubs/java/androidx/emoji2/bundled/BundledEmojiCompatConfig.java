// Stand-in for androidx.emoji2.bundled.BundledEmojiCompatConfig (emoji2-bundled is not served):
// loads the typeface of the font asset with an empty emoji list, at once, so that EmojiCompat
// initialises and process() returns the text.
package androidx.emoji2.bundled;

import android.content.Context;
import android.graphics.Typeface;

import androidx.emoji2.text.EmojiCompat;
import androidx.emoji2.text.MetadataRepo;

public class BundledEmojiCompatConfig extends EmojiCompat.Config {

    public BundledEmojiCompatConfig(Context context) {
        super(new FontAssetLoader(context));
    }

    static class FontAssetLoader implements EmojiCompat.MetadataRepoLoader {
        private final Context context;

        FontAssetLoader(Context context) {
            this.context = context.getApplicationContext();
        }

        @Override
        public void load(EmojiCompat.MetadataRepoLoaderCallback loaderCallback) {
            MetadataRepo repo;
            try {
                // The library's loader runs off the calling thread and reads the font's emoji
                // metadata; here neither happens.
                Typeface typeface = Typeface.createFromAsset(context.getAssets(), "NotoColorEmojiCompat.ttf");
                repo = MetadataRepo.create(typeface);
            } catch (RuntimeException t) {
                loaderCallback.onFailed(t);
                return;
            }
            loaderCallback.onLoaded(repo);
        }
    }
}
