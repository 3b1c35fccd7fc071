/*
 * Builds the map's setup from one XML configuration and saves it back in the same shape. The
 * constructor reads the root's directory attribute and Start element, then adds jars, creates each
 * ImageSource and Plugin by class name, and numbers all zoom levels in one list across every
 * source. Viewer and SaveImg use the directory as the tile cache that downloadTile fills. write
 * rebuilds the XML from the held lists with createXMLElement, which plugins also call for their
 * own elements.
 */
package jmap.Base;

import java.awt.Image;
import java.awt.geom.Point2D;
import java.awt.image.RenderedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

import jmap.Base.DataSources.ImageSource;
import jmap.Base.DataSources.Plugin;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads a map configuration: the tile cache directory, the start, the image sources with their
 * zoom levels, the plugins and the jars that jar:// names are read from. It writes it back the same
 * way.
 */
public class MapManager {

    /**
     * Root of the tile cache; each zoom level gets its own folder under it.
     */
    private String directory;
    private Point2D start;
    private int startZoomLevel;
    private ArrayList<ImageSource> imageSources = new ArrayList<>();
    /**
     * Zoom levels of every source in document order; each level's index is its place in this list.
     */
    private ArrayList<ZoomLevel> zoomLevels = new ArrayList<>();
    /**
     * Only Plugins are added here, which write and Main rely on when they cast each entry.
     */
    private ArrayList<MapComponent> mapComponents = new ArrayList<>();
    /**
     * The program's own jar or classes folder comes first, then those the configuration names.
     */
    private ArrayList<JarFile> jarFiles = new ArrayList<>();

    public MapManager(InputStream configuration) throws Exception {
        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(configuration).getDocumentElement();
        directory = root.getAttribute("directory");
        // The configuration must hold a Start element with numeric x, y and zoomLevel attributes;
        // without one, el is null and the constructor throws.
        Element el = (Element) root.getElementsByTagName("Start").item(0);
        start = new Point2D.Double(Double.parseDouble(el.getAttribute("x")), Double.parseDouble(el.getAttribute("y")));
        startZoomLevel = Integer.parseInt(el.getAttribute("zoomLevel"));
        // The location of the code holding this class, turned from a URL into a file, is entry 0,
        // which write skips.
        jarFiles.add(new JarFile(new File(MapManager.class.getProtectionDomain().getCodeSource().getLocation().toURI())));
        NodeList nl = root.getElementsByTagName("Jar");
        for (int q = 0; q < nl.getLength(); q++) {
            jarFiles.add(new JarFile(new File(((Element) nl.item(q)).getAttribute("file"))));
        }
        nl = root.getElementsByTagName("ImageSource");
        for (int q = 0; q < nl.getLength(); q++) {
            el = (Element) nl.item(q);
            ImageSource imageSource = (ImageSource) Class.forName(el.getAttribute("class")).getDeclaredConstructor().newInstance();
            imageSource.setCopyrightNotice(el.getAttribute("copyrightNotice"));
            imageSources.add(imageSource);
            NodeList levels = el.getElementsByTagName("ZoomLevel");
            for (int w = 0; w < levels.getLength(); w++) {
                ZoomLevel zl = imageSource.getZoomLevel((Element) levels.item(w));
                // Levels are numbered across sources: with three levels in the first source and
                // two in the second, the second source's levels get indexes 3 and 4.
                zl.setIndex(zoomLevels.size());
                zoomLevels.add(zl);
            }
        }
        nl = root.getElementsByTagName("Plugin");
        for (int q = 0; q < nl.getLength(); q++) {
            el = (Element) nl.item(q);
            Plugin plugin = (Plugin) Class.forName(el.getAttribute("class")).getDeclaredConstructor().newInstance();
            // Any child element counts as content; a Plugin element holding only text or nothing
            // gets the configure form without the element.
            if (el.getElementsByTagName("*").getLength() > 0) {
                plugin.configure(el, this);
            } else {
                plugin.configure(this);
            }
            mapComponents.add(plugin);
        }
    }

    public String getDirectory() {
        return directory;
    }

    public Point2D getStart() {
        return start;
    }

    public int getStartZoomLevel() {
        return startZoomLevel;
    }

    public ArrayList<ZoomLevel> getZoomLevels() {
        return zoomLevels;
    }

    public ArrayList<MapComponent> getMapComponents() {
        return mapComponents;
    }

    public ArrayList<JarFile> getJarFiles() {
        return jarFiles;
    }

    /**
     * Gets the tile whose bottom-left corner is position from the zoom level's source and caches it
     * under the name that Viewer and SaveImg read. Returns null when the source has no image.
     */
    public Image downloadTile(Point2D position, ZoomLevel zl) throws IOException {
        Image image = zl.getImageSource().getImage(position, zl);
        if (image != null) {
            // The name is directory/folder/x_y.png with the coordinates printed as Java prints
            // doubles, so position (3, 5) gives 3.0_5.0.png; mkdirs creates the folders for the
            // first tile. The image must be a RenderedImage, such as a BufferedImage, for the cast
            // to work.
            File f = new File(directory + "/" + zl.getFolderName() + "/" + String.valueOf(position.getX()) + "_" + String.valueOf(position.getY()) + ".png");
            f.getParentFile().mkdirs();
            ImageIO.write((RenderedImage) image, "png", f);
        }
        return image;
    }

    /**
     * Writes the configuration, starting at the given position and zoom level index.
     */
    public void write(String file, Point2D start, int startZoomLevel) throws IOException {
        // Map.of keeps no fixed order, so these attributes may come out in any order.
        String content = createXMLElement("Start", "", Map.of("x", start.getX(), "y", start.getY(), "zoomLevel", startZoomLevel));
        // Entry 0, the program's own location added by the constructor, is not written back.
        for (JarFile jf : jarFiles.subList(1, jarFiles.size())) {
            content += createXMLElement("Jar", "", Map.of("file", jf.getFile().getPath()));
        }
        for (ImageSource imageSource : imageSources) {
            String levels = "";
            // Each source gets its own levels, matched by identity, in their order in the global
            // list.
            for (ZoomLevel zl : zoomLevels) {
                if (zl.getImageSource() == imageSource) {
                    levels += zl.toXml();
                }
            }
            // The map returned by getXmlAttributes must accept put, since the notice is added to
            // it.
            Map<String, Object> attributes = imageSource.getXmlAttributes();
            attributes.put("copyrightNotice", imageSource.getCopyrightNotice());
            content += createXMLElement("ImageSource", levels, attributes);
        }
        for (MapComponent mc : mapComponents) {
            content += ((Plugin) mc).toXml();
        }
        try (Writer out = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
            out.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + createXMLElement("Map", content, Map.of("directory", directory)));
        }
    }

    /**
     * content is put in as it is (XML or plain text); attribute values are escaped.
     */
    public static String createXMLElement(String name, String content, Map<String, Object> attributes) {
        String s = "<" + name;
        for (Map.Entry<String, Object> e : attributes.entrySet()) {
            // Ampersands are replaced first so the entities made for < and quotes are not escaped
            // twice: x "y" & z becomes x &quot;y&quot; &amp; z. The characters > and ' stay as
            // they are.
            s += " " + e.getKey() + "=\"" + String.valueOf(e.getValue()).replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;") + "\"";
        }
        // Each element ends with a newline, so elements joined into content sit one per line.
        return s + ">" + content + "</" + name + ">\n";
    }

    public static String createXMLElement(String name, String content) {
        return createXMLElement(name, content, new HashMap<String, Object>());
    }
}
