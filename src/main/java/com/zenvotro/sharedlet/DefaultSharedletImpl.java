/*
 * A fallback Sharedlet for one MIME type that finds its views and session logics by ID through the
 * SharedletManager registered in the naming context. The manager and its view and logic managers
 * are looked up lazily on the first getView or getSessionLogic call and cached in fields, so no
 * lookup happens at construction. loadDocument only logs an error and loads nothing.
 */
package com.zenvotro.sharedlet;

import com.zenvotro.naming.Context;
import com.zenvotro.naming.ContextManager;
import com.zenvotro.naming.NamingException;
import com.zenvotro.util.misc.LogManager;

import java.net.URL;
import java.util.Enumeration;
import java.util.Vector;

// --------------------------------------------------------------------------
public class DefaultSharedletImpl implements Sharedlet {

    // -- Instance Variables --------------------------------------------------
    private SharedletManager     m_sharedletManager;
    /**
     * Both are set together in init from the sharedlet manager and stay null if the lookup fails.
     */
    private SharedletViewManager m_viewManager;
    private SharedletLogicManager m_logicManager;
    private String               m_MIMEType;

    // -- Constructors --------------------------------------------------------
    // ------------------------------------------------------------------------
    public DefaultSharedletImpl(String mimeType) {
        m_MIMEType = mimeType;
    }

    // -- Public Methods ------------------------------------------------------
    // ------------------------------------------------------------------------
    public SharedletView getView(String viewID) {
        // init is tried again on every call for as long as the manager field is still null.
        if (m_sharedletManager == null)
	    init();

        // Scans this instance's view infos in order and passes the first one whose ID equals
        // viewID to the view manager, so with duplicate IDs the earliest wins; a null viewID
        // matches nothing and yields null.
        SharedletInfo sharedletInfo = m_sharedletManager.getInfo(this);
        Vector viewInfos = sharedletInfo.getViewInfos();
        for (Enumeration e = viewInfos.elements(); e.hasMoreElements(); ) {
	    SharedletViewInfo vinfo = (SharedletViewInfo)e.nextElement();
	    if (vinfo.getID().equals(viewID))
	      return m_viewManager.getView(vinfo);
        }

        return null; // could not find a matching view
    }

    // ------------------------------------------------------------------------
    public SharedletSessionLogic getSessionLogic(String logicID) {
        if (m_sharedletManager == null)
	    init();

        // Same lookup as getView, but over the logic infos and through the logic manager.
        SharedletInfo sharedletInfo = m_sharedletManager.getInfo(this);
        Vector logicInfos = sharedletInfo.getLogicInfos();
        for (Enumeration e = logicInfos.elements(); e.hasMoreElements(); ) {
	    SharedletSessionLogicInfo linfo = (SharedletSessionLogicInfo)e.nextElement();
	    if (linfo.getID().equals(logicID))
	      return m_logicManager.getLogic(linfo);
        }

        return null; // could not find a matching logic
    }

    // -- SharedletManager Methods --------------------------------------------
    // ------------------------------------------------------------------------
    public void loadDocument(URL url) {
        // The MIME type is used as the log category.
        LogManager.err(m_MIMEType,"Trying to load " + url + " but doesn't support the document type");
    }

    // -- Private Methods -----------------------------------------------------
    // ------------------------------------------------------------------------
    private void init() {
        Context ctx = ContextManager.getInitialContext();
        try {
            // On NamingException the error is logged and all three manager fields stay null.
            m_sharedletManager = (SharedletManager)ctx.lookup("services/SharedletManager");
	    m_viewManager = m_sharedletManager.getViewManager();
	    m_logicManager = m_sharedletManager.getLogicManager();
        } catch (NamingException ne) {
            LogManager.err("SharedletImpl","Unable to get handle to sharedlet manager", ne);
        }
    }

}
