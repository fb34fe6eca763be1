// Stand-in for the maker's StaticImagePdfOverlay: an image control's picture on the page (shown like ImagePdfOverlay).
package com.snappii.library.pdf.overlay;

public class StaticImagePdfOverlay extends ImagePdfOverlay {
}
