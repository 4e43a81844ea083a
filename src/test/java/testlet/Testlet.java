/*
 * Defines two test sharedlets, identified by the MIME types DRAW and NOTE, each described by an
 * info class that lists its view infos and logic infos. DrawInfo sets capabilities, a moderatable
 * group and two roles through inherited SharedletRCUtil setters, then builds three view infos and
 * one logic info. NoteInfo reuses all of that and swaps in its own view and logic lists. Each view
 * info uses its region string both as its ID and in its Java constraints, and views keep their
 * activation state in a public field that tests can read.
 */
package testlet;

import com.zenvotro.naming.Context;
import com.zenvotro.sharedlet.DefaultSharedletImpl;
import com.zenvotro.sharedlet.JavaViewConstraints;
import com.zenvotro.sharedlet.SharedletInfo;
import com.zenvotro.sharedlet.SharedletRCUtil;
import com.zenvotro.sharedlet.SharedletSessionLogic;
import com.zenvotro.sharedlet.SharedletSessionLogicInfo;
import com.zenvotro.sharedlet.SharedletView;
import com.zenvotro.sharedlet.SharedletViewInfo;
import com.zenvotro.sharedlet.SharedletViewRenderer;
import com.zenvotro.sharedlet.ViewConstraints;

import java.net.URL;
import java.util.Vector;

import javax.swing.JPanel;

/**
 * The test sharedlets, packed into jars by the tests. Class names follow the framework's rule:
 * the sharedlet, view and logic classes are named like their info classes without "Info".
 * "Draw" has a sharedlet class of its own; "Note" has none and gets the default shell.
 */
public class Testlet {
  /**
   * getMIMEType returns one of these strings, and Draw passes DRAW to the DefaultSharedletImpl
   * constructor.
   */
  public static final String DRAW = "application/x-draw";
  public static final String NOTE = "application/x-note";

  public static class DrawInfo extends SharedletRCUtil implements SharedletInfo {
    /**
     * Each instance gets its own vectors, and the getters return them as they are, so NoteInfo's
     * constructor can edit them in place.
     */
    private Vector m_views = new Vector();
    private Vector m_logics = new Vector();

    public DrawInfo() {
      setCapabilities("draw,erase,chat");
      setModeratable("pen", "draw,erase");
      // "control" and "present" match the IDs of ControlViewInfo and PresentViewInfo, and "pen"
      // matches the moderatable group declared on the line above.
      setRole("master", "draw,erase", "control,present", "pen");
      setRole("slave", "chat", "present");
      m_views.addElement(new ControlViewInfo());
      m_views.addElement(new PresentViewInfo());
      m_views.addElement(new FreeViewInfo());
      m_logics.addElement(new DrawLogicInfo());
    }

    public String getMIMEType() { return DRAW; }
    public String getDescription() { return "Drawing"; }
    public double getVersion() { return 1.0; }
    public Vector getViewInfos() { return m_views; }
    public Vector getLogicInfos() { return m_logics; }
    public String[] getSupportedDocumentTypes() { return new String[] {"drw"}; }
  }

  public static class Draw extends DefaultSharedletImpl {
    /**
     * Stays null until loadDocument is called, and is public so a test can check which URL
     * arrived.
     */
    public URL m_loaded;

    public Draw() { super(DRAW); }

    public void loadDocument(URL url) { m_loaded = url; }
  }

  /**
   * Inherits capabilities, roles, description, version 1.0 and the "drw" document type; only the
   * MIME type and the view and logic lists differ.
   */
  public static class NoteInfo extends DrawInfo {
    public NoteInfo() {
      // By this point the DrawInfo constructor has already added three view infos and one logic
      // info, so both lists are emptied before the note infos go in.
      getViewInfos().removeAllElements();
      getViewInfos().addElement(new NoteViewInfo());
      getLogicInfos().removeAllElements();
      getLogicInfos().addElement(new NoteLogicInfo());
    }

    public String getMIMEType() { return NOTE; }
  }

  // A view whose renderer is a Swing panel; it records whether it is active
  public static class TestView implements SharedletView {
    public boolean m_active;
    /**
     * Created once per view, so every getRenderer call returns this same panel whatever rendering
     * type is asked for.
     */
    public Renderer m_renderer = new Renderer();

    public void activate() { m_active = true; }
    public void deactivate() { m_active = false; }
    public SharedletViewRenderer getRenderer(String renderingType) { return m_renderer; }
  }

  public static class Renderer extends JPanel implements SharedletViewRenderer {
  }

  public static class TestViewInfo implements SharedletViewInfo {
    private String m_region;

    /**
     * Package-private, so only subclasses in this package can supply a region.
     */
    TestViewInfo(String region) { m_region = region; }

    public String getID() { return m_region; }
    public String[] getSupportedRenderingTypes() { return new String[] {"application/java"}; }
    /**
     * Builds a new constraints object on each call from the region alone and ignores the rendering
     * type.
     */
    public ViewConstraints getConstraints(String renderingType) { return new JavaViewConstraints(m_region); }
  }

  public static class ControlView extends TestView {}
  public static class ControlViewInfo extends TestViewInfo { public ControlViewInfo() { super("control"); } }
  public static class PresentView extends TestView {}
  public static class PresentViewInfo extends TestViewInfo { public PresentViewInfo() { super("present"); } }
  // Region-only constraints: a free view without x and y
  public static class FreeView extends TestView {}
  public static class FreeViewInfo extends TestViewInfo { public FreeViewInfo() { super("free"); } }
  public static class NoteView extends TestView {}
  public static class NoteViewInfo extends TestViewInfo { public NoteViewInfo() { super("tool"); } }

  public static class DrawLogic implements SharedletSessionLogic {
    /**
     * All four lifecycle methods do nothing, so the logic carries no state.
     */
    public void init(Context context) {}
    public void suspend() {}
    public void shutdown() {}
    public void resume() {}
  }

  public static class DrawLogicInfo implements SharedletSessionLogicInfo {
    /**
     * NoteLogicInfo overrides this ID with "note", while GhostLogicInfo keeps "logic".
     */
    public String getID() { return "logic"; }
  }

  // A view and a logic info without classes of their own
  public static class GhostViewInfo extends TestViewInfo { public GhostViewInfo() { super("ghost"); } }
  public static class GhostLogicInfo extends DrawLogicInfo {}

  /**
   * Inherits DrawLogic's empty lifecycle methods unchanged.
   */
  public static class NoteLogic extends DrawLogic {}
  public static class NoteLogicInfo extends DrawLogicInfo { public String getID() { return "note"; } }
}
