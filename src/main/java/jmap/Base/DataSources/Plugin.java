package jmap.Base.DataSources;

import java.util.HashMap;
import java.util.Map;

import javax.swing.JPanel;

import jmap.Base.MapComponent;
import jmap.Base.MapManager;

import org.w3c.dom.Element;

/**
 * A plugin named in the configuration: it draws on the map and has a sidebar panel.
 */
public abstract class Plugin extends MapComponent {

    public Plugin(String name) {
        setName(name);
    }

    /**
     * Called when the configuration gives the plugin no content.
     */
    public abstract void configure(MapManager mapManager);

    public abstract void configure(Element el, MapManager mapManager);

    public abstract JPanel getSidebarDisplay();

    /**
     * The content of the plugin's element in the configuration.
     */
    protected abstract String dataToXml();

    public String toXml() {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("class", getClass().getName());
        return MapManager.createXMLElement("Plugin", dataToXml(), map);
    }
}
