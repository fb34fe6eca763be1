/*
 * Adapts Photo to Glide's string loaders. Factory builds the loader from whatever
 * ModelLoader<String, InputStream> Glide's registry assembles, and each call forwards
 * photo.getSource(). A Photo therefore loads exactly as its preview or full URL string would.
 */
package com.solrafen.snappii.imageloader;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;

import java.io.InputStream;

/**
 * Loads a {@link Photo} through Glide's own loaders for its path or URL.
 */
class PhotoLoader implements ModelLoader<Photo, InputStream> {

    private final ModelLoader<String, InputStream> stringLoader;

    PhotoLoader(ModelLoader<String, InputStream> stringLoader) {
        this.stringLoader = stringLoader;
    }

    @Override
    public LoadData<InputStream> buildLoadData(Photo photo, int width, int height, Options options) {
        // The width, height and options pass through unchanged.
        return stringLoader.buildLoadData(photo.getSource(), width, height, options);
    }

    @Override
    public boolean handles(Photo photo) {
        // A photo with no source gives false without asking the string loader, so Glide does not
        // choose this loader for it.
        return photo.getSource() != null && stringLoader.handles(photo.getSource());
    }

    static class Factory implements ModelLoaderFactory<Photo, InputStream> {

        @Override
        public ModelLoader<Photo, InputStream> build(MultiModelLoaderFactory multiFactory) {
            return new PhotoLoader(multiFactory.build(String.class, InputStream.class));
        }

        /**
         * Holds no resources, so there is nothing to release.
         */
        @Override
        public void teardown() {
        }
    }
}
