package com.zenvotro.sharedlet.framework;

import com.zenvotro.gxo.GMS_Message;
import com.zenvotro.gxo.GMS_MessageListener;
import com.zenvotro.gxo.GMS_MessageReplyer;
import com.zenvotro.gxo.GMS_Stream;
import com.zenvotro.gxo.GMS_StreamPublisher;
import com.zenvotro.gxo.GMS_StreamSubscriber;
import com.zenvotro.gxo.GMS_TextMessage;
import com.zenvotro.gxo.GXO_Exception;
import com.zenvotro.naming.Context;
import com.zenvotro.naming.ContextManager;
import com.zenvotro.naming.NamingException;
import com.zenvotro.sharedlet.CommunicationService;
import com.zenvotro.sharedlet.LauncherService;
import com.zenvotro.sharedlet.LayoutService;
import com.zenvotro.sharedlet.PermissionDeniedException;
import com.zenvotro.sharedlet.Sharedlet;
import com.zenvotro.sharedlet.SharedletInfo;
import com.zenvotro.sharedlet.SharedletManager;
import com.zenvotro.sharedlet.SharedletViewManager;
import com.zenvotro.util.misc.LogManager;

import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A default instance of <code>LauncherService</code>. The service maintains an internal
 * registry of sharedlets, and their supported document types. Launching a
 * sharedlet involves first looking up the URL's extension in the registry, and
 * finding a sharable sharedlet for this document. An internal control command
 * is sent over the GMS stream to launch this sharedlet on all clients. The command
 * is executed through the layout service. Multiple sharedlets can be registered on
 * the same document type; the first matching sharedlet is chosen to be launched.
 * In addition there is a generic document type '*' that can be used for
 * sharedlets that do 'file I/O'; these are chosen last.
 *
 */
public class DefaultLauncherService
    implements LauncherService, GMS_MessageListener {

  private Context m_context;
  private SharedletManager m_sharedletManager;
  private LayoutService m_layoutService = null;
  private GMS_Stream m_stream;
  private GMS_StreamSubscriber m_subscriber;
  private GMS_StreamPublisher m_publisher;
  private CommunicationService m_commService;
  private SharedletViewManager m_viewManager;

  // The launcher owns a map of lowercase extensions to a list
  // of sharedlets that can handle this extension.
  private Hashtable m_extensionTable = new Hashtable();

  // The stream on which the launch commands are sent
  private static final String s_selfMIMEType =
      "application/x-sharedletservice-launcher";

  /**
   * Launch a sharedlet to work on a given document
   * TODO It is implicitly expected that the sharedlet is sharable; add check
   *
   * @param documentURL URL for the document.
   * @return <code>true</code> if a compatible sharedlet was found,
   *   <code>false</code> otherwise.
   */
  public boolean launch(URL documentURL)
      throws PermissionDeniedException {

    String extension = getExtension(documentURL);
    // Lookup is case-insensitive; "*" is tried only when the extension has no entry of its own.
    Vector sharedletInfos = (Vector) m_extensionTable.get(extension.
        toLowerCase());
    if (sharedletInfos == null) {
      sharedletInfos = (Vector) m_extensionTable.get("*");
    }
    if (sharedletInfos == null) {
      LogManager.warn("LauncherService",
                      "Tried to launch '" + documentURL +
                      "' but no compatible sharedlet");
      return false;
    }

    // Grab the first match
    SharedletInfo sinfo = (SharedletInfo) sharedletInfos.elementAt(0);
    Sharedlet sharedlet = m_sharedletManager.getSharedlet(sinfo);
    sharedlet.loadDocument(documentURL);
    sendLaunchCommand(sinfo.getMIMEType());
    return true;
  }

  // Send a command to all clients, this one included, to activate the specified sharedlet
  private void sendLaunchCommand(String mimeType) {
    try {
      // Type 2 marks a launch command; the text body is the MIME type.
      GMS_TextMessage msg = (GMS_TextMessage) m_publisher.createMessage(
          (short) 2,
          (short) 1);
      msg.setText(mimeType);
      m_publisher.broadcast(msg);
      LogManager.log("LauncherService",
                     "Send launch command for " + mimeType);
    }
    catch (GXO_Exception e) {
      LogManager.err("LauncherService",
                     "Unable to send launch command for sharedlet " + mimeType,
                     e);
    }
  }

  public void onRequest(GMS_Message message,
                        GMS_MessageReplyer replyer) {}

  // The message is a mime type; create the relevant sharedlet view on all
  // clients
  public void onMessage(GMS_Message message) {
    try {
      String mimeType = ( (GMS_TextMessage) message).getText();
      // Lookup the layout service if we have to
      if (m_layoutService == null) {
        try {
          m_layoutService = (LayoutService) m_context.lookup(
              "services/LayoutService");
        }
        catch (NamingException e) {
          LogManager.err("LauncherService",
                         "Unable to locate layout service",
                         e);
          return;
        }
      }
      // Now activate the views
      LogManager.log("LauncherService",
                     "Received launch command for " + mimeType);
      m_layoutService.activateViews(mimeType);
    }
    catch (GXO_Exception e) {
      LogManager.err("LauncherService",
                     "Unable to launch sharedlet based on remote command",
                     e);
    }
  }

  /**
   * Initializes thes current instance.
   *
   */
  public void init() {

    // Grab the context
    m_context = ContextManager.getInitialContext();
    // Create our stream and subscribe to it
    try {
      m_commService = (CommunicationService) m_context.lookup(
          "services/CommunicationService");
      // findStream can itself create the stream, so createStream is only a fallback here.
      m_stream = m_commService.findStream(s_selfMIMEType);
      if (m_stream == null) {
        m_stream = m_commService.createStream(s_selfMIMEType);
      }
      m_publisher = m_stream.createPublisher();
      m_subscriber = m_stream.createSubscriber();
      m_subscriber.setMessageListener(this);
    }
    catch (NamingException e) {
      LogManager.err("LauncherService",
                     "Unable to locate communication service",
                     e);
    }
    catch (GXO_Exception e) {
      LogManager.err("LauncherService",
                     "Unable to initialize stream",
                     e);
    }

    // Grab the sharedlet manager from the service context
    try {
      m_sharedletManager = (SharedletManager) m_context.lookup(
          "services/SharedletManager");
    }
    catch (NamingException e) {
      LogManager.err("LauncherService",
                     "Unable to find sharedlet manager");
      return;
    }

    // Set our internal launch table
    Vector sharedletInfos = m_sharedletManager.getSharedletInfos();
    Enumeration senum = sharedletInfos.elements();
    while (senum.hasMoreElements()) {
      SharedletInfo sinfo = (SharedletInfo) senum.nextElement();
      String[] docTypes = sinfo.getSupportedDocumentTypes();
      if (docTypes != null && docTypes.length != 0) {
        for (int i = 0; i < docTypes.length; i++) {
          Vector existingSharedlets =
              (Vector) m_extensionTable.get(docTypes[i].toLowerCase());
          if (existingSharedlets == null) {
            existingSharedlets = new Vector();
            m_extensionTable.put(docTypes[i].toLowerCase(),
                                 existingSharedlets);
          }
          // A "*" handler is appended to its list, so the fallback keeps registration order.
          if (docTypes[i].equals("*")) { // add at the end
            existingSharedlets.insertElementAt(sinfo,
                                               existingSharedlets.size());
          }
          else { // add at the top
            // Put at the head, so the last sharedlet registered for an extension is chosen first.
            existingSharedlets.insertElementAt(sinfo, 0);
          }
        }
      }
    }
  }

  /**
   * Suspends the current instance.
   */
  public void suspend() {}

  public void shutdown() {}

  /**
   * Resumes the current instance.
   */
  public void resume() {}

  /**
   * Returns the extension of a document URL.
   *
   * @param url the url whose extension we are interested in.
   * @return extension, or "html" if the URL does not have an extension.
   */
  public String getExtension(URL url) {
    String urlStr = url.getPath();
    // The last dot in the file name decides, e.g. "/a/b.tar.gz" gives "gz"; dots in directory
    // names and in the query do not count.
    urlStr = urlStr.substring(urlStr.lastIndexOf('/') + 1);
    int dotIndex = urlStr.lastIndexOf('.');
    if (dotIndex < 0) {
      // no extension: treat the document as html
      return "html";
    }
    return urlStr.substring(dotIndex + 1, urlStr.length());
  }
}
