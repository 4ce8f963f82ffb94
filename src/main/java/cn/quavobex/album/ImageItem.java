/*
 * Holds one gallery image's path and its selection flag, which the picker sets through setSelected
 * or the public field.
 */
package cn.quavobex.album;

/**
 * One image of the device's gallery: its file path and whether the picker has it selected.
 */
public class ImageItem {
	public String imagePath;
	public boolean isSelected = false;

	public void setSelected(boolean isSelected) {
		this.isSelected = isSelected;
	}
}
