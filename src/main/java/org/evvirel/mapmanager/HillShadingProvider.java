package org.evvirel.mapmanager;

import java.net.URI;

public class HillShadingProvider extends DownloadInfo {
    /**
     * Tile paths as listed under "entries" in the asset.
     */
    private String[] tiles;

    public HillShadingProvider(URI uri, String[] tiles) {
        super(uri);
        this.tiles = tiles;
    }

    public String[] getTiles() {
        return tiles;
    }
}
