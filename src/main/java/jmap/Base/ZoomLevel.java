package jmap.Base;

import java.awt.Point;
import java.awt.geom.Point2D;

import jmap.Base.DataSources.ImageSource;

public class ZoomLevel {
    private boolean canDownloadData = true;
    private String folderName;
    private String name;
    private String fileExtension = "png";
    /**
     * hasCopyrightNotice tests for emptiness, so this empty default means the level has no notice
     * of its own.
     */
    private String copyrightNotice = "";
    /**
     * A mapSize of 100 with an imgSize of 256 gives 2.56 pixels per map unit.
     */
    private Point2D mapSize;
    private Point imgSize;
    private ImageSource imageSource;
    private Object zoomData = null;
    private int index;

    public ZoomLevel(String folderName, String name, Point2D mapSize, Point imgSize, ImageSource imageSource) {
        this.folderName = folderName;
        this.name = name;
        this.mapSize = mapSize;
        this.imgSize = imgSize;
        this.imageSource = imageSource;
    }

    public String getFolderName() {
        return folderName;
    }

    public String getName() {
        return name;
    }

    public Point2D getMapSize() {
        return mapSize;
    }

    public Point getImgSize() {
        return imgSize;
    }

    public void setCanDownloadData(boolean canDownloadData) {
        this.canDownloadData = canDownloadData;
    }

    public boolean canDownloadData() {
        return canDownloadData;
    }

    public Object getZoomData() {
        return zoomData;
    }

    public void setZoomData(Object zoomData) {
        this.zoomData = zoomData;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public String getFileExtension() {
        return fileExtension;
    }

    public void setFileExtension(String fileExtension) {
        this.fileExtension = fileExtension;
    }

    public ImageSource getImageSource() {
        return imageSource;
    }

    public String getCopyrightNotice(){
        return copyrightNotice;
    }

    public void setCopyrightNotice(String copyrightNotice) {
        this.copyrightNotice = copyrightNotice;
    }

    public boolean hasCopyrightNotice(){
        return !copyrightNotice.isEmpty();
    }
    
    public String toXml() {
        // The image source serializes this level itself and receives the level as its argument.
        return getImageSource().zoomLevelToXml(this);
    }
}
