/*
 * Downloads each requested font into the file that the disk cache creates for it. The URL is
 * fontsUrl with "<name>.ttf" appended as one path segment, and a single HTTP client is shared
 * across the whole batch. A failed download is logged and skipped so the remaining fonts still
 * load. The memory cache argument is not used by this class.
 */
package com.solrafen.snappii.application;

import com.solrafen.snappii.network.FileDownloader;
import com.solrafen.snappii.network.HttpClientFactory;
import com.solrafen.snappii.network.exceptions.NetworkException;

import java.io.File;
import java.io.IOException;
import java.util.Collection;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;

import timber.log.Timber;

public class NetworkFontProvider extends AbstractFontProvider {
	protected String fontsUrl;

	public NetworkFontProvider(FontsMemoryCache fontsMemoryCache, FontsDiskCache fontsDiskCache, String fontsUrl) {
		super(fontsMemoryCache, fontsDiskCache);
		this.fontsUrl = fontsUrl;
	}

	@Override
	protected void loadFonts(Collection<String> allFonts, FontsMemoryCache memCache, FontsDiskCache diskCache) {
		OkHttpClient client = HttpClientFactory.createHttpClient();
		for (String fontName : allFonts) {
			loadFontFromNetwork(fontName, client, diskCache.createFileForFont(fontName));
		}
	}

	private void loadFontFromNetwork(String fontName, OkHttpClient client, File file) {
		HttpUrl url = createFontUrl(fontName);
		try {
			FileDownloader.download(url, file, client);
		} catch (IOException | NetworkException e) {
			Timber.e(e, "Error download font " + fontName );
		}
	}

	private HttpUrl createFontUrl(String fontName) {
		// fontsUrl must parse as an http or https URL, since HttpUrl.parse returns null otherwise;
		// the name "Roboto" becomes the single encoded segment "Roboto.ttf" after the base path.
		return HttpUrl
				.parse(fontsUrl)
				.newBuilder()
				.addPathSegment(fontName + ".ttf")
				.build();
	}

}
