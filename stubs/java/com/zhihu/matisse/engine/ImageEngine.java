// Stand-in for Matisse's ImageEngine: the type of the image loader handed to SelectionCreator. Android's own
// picker (see Matisse) draws the thumbnails, so nothing is asked of it here.
package com.zhihu.matisse.engine;

public interface ImageEngine {
}
