/*
 * Describes one sharedlet type: its MIME type, description and version, plus Vectors of its view,
 * logic, role and moderatable-element infos and its capability names.
 */
package com.zenvotro.sharedlet;

import java.util.Vector;

// --------------------------------------------------------------------------
public interface SharedletInfo {
    public String   getMIMEType();
    public String   getDescription();
    public double   getVersion();
    public Vector   getViewInfos();
    public Vector   getLogicInfos();
    public Vector   getCapabilities();
    public Vector   getRoleInfos();
    public Vector   getModeratableInfos();
    public String[] getSupportedDocumentTypes();
}
