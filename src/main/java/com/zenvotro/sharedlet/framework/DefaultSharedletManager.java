package com.zenvotro.sharedlet.framework;

import com.zenvotro.naming.Context;
import com.zenvotro.naming.ContextManager;
import com.zenvotro.naming.NamingException;
import com.zenvotro.sharedlet.DefaultSharedletImpl;
import com.zenvotro.sharedlet.Sharedlet;
import com.zenvotro.sharedlet.SharedletInfo;
import com.zenvotro.sharedlet.SharedletLogicManager;
import com.zenvotro.sharedlet.SharedletManager;
import com.zenvotro.sharedlet.SharedletService;
import com.zenvotro.sharedlet.SharedletSessionLogic;
import com.zenvotro.sharedlet.SharedletSessionLogicInfo;
import com.zenvotro.sharedlet.SharedletViewManager;
import com.zenvotro.util.classutil.JarSetClassLoader;
import com.zenvotro.util.misc.LogManager;
import com.zenvotro.util.misc.StringUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class DefaultSharedletManager implements SharedletManager {

	// SHOULD THIS CLASS LOADER BE LODGED IN SOMETHING ELSE?
	protected static JarSetClassLoader s_classLoader = new JarSetClassLoader();

	// Context path of the setting that holds the sharedlet repository root
	private static String s_baseDirName = "session_param/system.repositoryroot";

	// Holds the base directory for sharedlets 
	private String m_baseDir;

	// Holds the context for storing system components
	private Context m_myContext;

	// Stores the MIME type of available sharedlets
	private Vector m_sharedletTypes = new Vector();

	// Store sharedlet information and instances
	private Hashtable m_inst2infos = new Hashtable();
	private Hashtable m_info2inst = new Hashtable();

	// Map MIME types to their associated information structures
	private Hashtable m_MIME2info = new Hashtable();

	
	// Stores the view manager for this sharedlet manager.
	private DefaultSharedletViewManager m_viewManager;

	// Stores the logic manager for this sharedlet manager.
	private SharedletLogicManager m_logicManager;

	// NON-STANDARD: If true, shutdown will shut down the session logic of the sharedlets.
	// Else shutdown does nothing.
	private boolean m_shutdown = false;
	
	/**
	 * Instantiates the default sharedlet manager, which will look
	 * for services and other sharedlets in the directory specified
	 * by context path "session_param/system.repositoryroot" field
	 */
	public DefaultSharedletManager( boolean shutdown ) {
		m_shutdown = shutdown;
	}

	/**
	 * Returns the meta-information block associated with the
	 * given sharedlet instance
	 */
	public SharedletInfo getInfo( Sharedlet s ) {
		return (SharedletInfo) m_inst2infos.get( s );
	}

	/**
	 * Treat this agency as stateful. Unused.
	 */
	public void suspend() { }

	/**
	 * Treat this agency as stateful. Unused.
	 */
	public void resume() { }

	/**
	 * Shuts down the session logic of every loaded sharedlet, if this
	 * manager was created with shutdown enabled.
	 */
	public void shutdown() {
		// When the manager was built with shutdown false, this call does nothing and the session
		// logic stays running.
		if( ! m_shutdown ) {
			return;
		}

		try {
			LogManager.log( 0, "DefaultSharedletManager",
				"Shutting down SharedletManager." );
			Enumeration e = getSharedletInfos().elements();
			while( e.hasMoreElements() ) {
				Enumeration en = ((SharedletInfo) 
				e.nextElement()).getLogicInfos().elements();
				while( en.hasMoreElements() ) {
					SharedletSessionLogicInfo info =
				(SharedletSessionLogicInfo) en.nextElement();
					SharedletSessionLogic sl = 
								m_logicManager.getLogic( info );
					LogManager.log( 10, "DefaultSharedletManager",
						"shutting down SessionLogic:" + 
								info.getID() );
					// The first exception stops the whole loop, so logic later in the iteration
					// order is not shut down.
					sl.shutdown();
				}
			}
		} catch( Exception e ) {
			e.printStackTrace();
		}
	}

	/**
	 * @param info the SharedletInfo specifying the desired sharedlet
	 * @return the instance of the sharedlet described by the given
	 * SharedletInfo
	 */
	public Sharedlet getSharedlet( SharedletInfo info ) {
		return (Sharedlet) m_info2inst.get( info );
	}

	/**
	 * This method is misnamed. Returns a new instance of the sharedlet 
	 * with the given MIME type.
	 */
	public Sharedlet newInstance( String type ) {
		// Here we need to create an instance and store it
		SharedletInfo sharedletInfo = (SharedletInfo) m_MIME2info.get(type);
		if( sharedletInfo == null ) {
			return null;
		}

		// DANGER: The developer's sharedlet class name can be derived
		// FROM the info class name by assuming that the 'Info' at the end
		// is the only difference
		String infoClassName = sharedletInfo.getClass().getName();
		// Derive the sharedlet class by dropping the last four characters of the info class name,
		// e.g. "a.b.ChatInfo" gives "a.b.Chat". An info class not ending in "Info" gives a wrong
		// name, the load fails and the default shell is used.
		String sharedletClassName = infoClassName.substring( 0, 
							infoClassName.length() -4 );

		// Create an instance of the sharedlet to init and set up its
		// view bindings
		Sharedlet sharedlet = null;
		Class sharedletClass = null;
		try {
			// If loading or instantiation fails, sharedletClass may already be set, but sharedlet
			// falls back to a DefaultSharedletImpl.
			sharedletClass = s_classLoader.loadClass( sharedletClassName );
			sharedlet = ( Sharedlet ) sharedletClass.newInstance();
		} catch( Exception e ) {
			// Fall back to the default sharedlet shell
			LogManager.warn( "SharedletManager",
	"Unable to load developer's sharedlet class '" + sharedletClassName + 
	"'.  Loading default sharedlet shell." );
			sharedlet = new DefaultSharedletImpl( type );
		}

		// Bind the sharedlet to the repository.
		try {
			// Services are bound once under "/services/" by the name of the class that directly
			// implements SharedletService. A second service with the same name goes to the same
			// binding.
			if( sharedlet instanceof SharedletService ) {
				// get the autonomous naming of the service, independent of this specific sharedlet
				String baseInterfaceName = findBaseServiceInterface( sharedletClass );
				m_myContext.bind( "/services/" + baseInterfaceName, sharedlet );
			} else {
				// Construct a view cache to hold the placeholders for the views
				String context = "sharedlets/" + type + "/views";
				// This views subcontext must exist before instantiateView in the view manager
				// looks it up to bind view instances.
				m_myContext.createSubcontext( context );

				m_myContext.bind( "sharedlets/" + type + "/sharedlet", sharedlet );
			}
		} catch( NamingException e ) {
			LogManager.err( "SharedletManager", "Unable to create sharedlet subcontext directories", e );
		}

		// Store information details for later retrieval
		m_info2inst.put( sharedletInfo, sharedlet );
		// Both maps are written here, and loadSharedlet writes m_info2inst again with the same
		// value. A second call for the same type replaces the instance for the info, but the older
		// instance stays a key in m_inst2infos.
		m_inst2infos.put( sharedlet, sharedletInfo );

		return sharedlet;
	}

	/**
	 * @param mime the MIME type of the sharedlet requested
	 * @return the meta-information block associated with the
         * sharedlet of given MIME type
	 */
	public SharedletInfo getInfo( String mime ) {
		return (SharedletInfo) m_MIME2info.get(mime);
	}

	public SharedletViewManager getViewManager() {
		return m_viewManager;
	}

	public SharedletLogicManager getLogicManager() {
		return m_logicManager;
	}

	/**
	 * @return the Vector of sharedlet's MIME type 
	 */
	public Vector getSharedletTypes() {
		return m_sharedletTypes;
	}

	/**
	 * @return the info blocks of all loaded sharedlets
	 */
	public Vector getSharedletInfos() {
		// The result is a fresh copy of the info keys, so callers can change it without touching
		// the manager's map. Order follows Hashtable enumeration, not load order.
		Vector v = new Vector();
		Enumeration e = m_info2inst.keys();
		while( e.hasMoreElements() ) {
			v.addElement( e.nextElement() );
		}
		return v;
	}

	private Object instantiateClass( String name ) {
		try {
			// Manifest names use '/' separators, e.g. "com/x/ChatInfo" becomes "com.x.ChatInfo".
			name = name.replace( '/', '.' );

			Class cl = s_classLoader.loadClass( name );
			return cl.newInstance();
		} catch( ClassNotFoundException e ) {
			LogManager.err( "SharedletManager", "Unable to find class file " + name, e );
			return null;
		} catch( IllegalAccessException e ) {
			LogManager.err( "SharedletManager", "Illegal access while instantiating " + name, e );
			return null;
		} catch( Exception e ) {
			LogManager.err( "SharedletManager", "Error while instantiating " + name, e );
			return null;
		}
	}


	/**
	 * Initialize this manager: scans the sharedlet repository root
	 * for jar files, loads the sharedlets they declare and creates
	 * the view and logic managers.
	 */
	public void init() {
		
			// Without an initial context nothing is loaded and the view and logic managers stay
			// null, so their getters return null.
			m_myContext = ContextManager.getInitialContext();
			if( m_myContext == null ) {
				LogManager.err( "SharedletManager", 
"Sharedlet repository root not specified.  No sharedlets exists" );
				return;
			}
			try {
				m_myContext.createSubcontext( "sharedlets" );
			} catch( NamingException e ) {
				LogManager.err( "SharedletManager", "Unable to create sharedlets/ subcontext", e );
			}
			
			try {
			m_baseDir = (String) m_myContext.lookup( s_baseDirName );
			// A trailing slash is added so jar paths can be built by plain concatenation, e.g.
			// "/repo" plus "a.jar" gives "/repo/a.jar".
			if( ! m_baseDir.endsWith("/")) {
				m_baseDir = m_baseDir + "/";
			}
			} catch( NamingException e ) {
				LogManager.err( "SharedletManager", "Erro while getting repository root setting.  No sharedlets exists" );
				return;
			}
			Vector v = new Vector();
			File f = new File( m_baseDir );
			// list() returns null when the path is not a readable directory. An empty directory
			// returns an empty array, which still creates the managers below.
			String[] filenames = f.list();
			String newJar = null;
			if( filenames == null ) {
				LogManager.log( "SharedletManager", "No sharedlets detected in " + m_baseDir );
				return;
			} else {
				LogManager.log( "SharedletManager", "Loading sharedlets in " + m_baseDir );
			}
			
			for( int i = 0; i < filenames.length; i++ ) {
				if( filenames[i].endsWith( ".jar" )) {
					newJar = m_baseDir + filenames[i];
					try {
						LogManager.log( "SharedletManager", "Found candidate '" + newJar + "'" );
						// Every jar is added to the shared loader before any is scanned, so a
						// sharedlet class can refer to classes in another jar. A jar that fails to
						// add is still scanned.
						s_classLoader.addJar( newJar );
					} catch( Exception e ) {
						LogManager.err( "SharedletManager", "Error adding candidate " + newJar, e );
					}
					v.addElement( newJar );
				}
			}
			
			Enumeration enumeration = v.elements();
			while( enumeration.hasMoreElements() ) {
				loadSharedletJar( (String) enumeration.nextElement());
			}
			
			// The view manager must be built after all jars are loaded, because its constructor
			// takes the info list only once.
			m_viewManager = new DefaultSharedletViewManager( 
								this, s_classLoader 
			);

			m_logicManager = new DefaultSharedletLogicManager( this, s_classLoader );
	}


	private void loadSharedletJar( String filename ) {
		ZipFile f;
		Vector sharedlets;
		
		try { 
			 f = new ZipFile( filename );
			 sharedlets = getSharedletInfoList( f );
		} catch( IOException e ) {
			LogManager.err( "SharedletManager", "Unable to open sharedlet jar: " + filename, e );
			return;
		}

		// for each sharedlet, load it from the zip file
		Enumeration enumeration = sharedlets.elements();
		while( enumeration.hasMoreElements() ) {
			String sharedlet = (String) enumeration.nextElement();
			loadSharedlet( f, sharedlet );
		}
		try {
			// Also closes the manifest stream that getSharedletInfoList opened
			f.close();
		} catch( IOException e ) {
			LogManager.err( "SharedletManager", "Unable to close sharedlet jar: " + filename, e );
		}
	}

	// Loads the entire list of sharedlets from the MANIFEST.MF file
	private Vector getSharedletInfoList( ZipFile f ) {
		ZipEntry e = f.getEntry( "META-INF/MANIFEST.MF" );

		if( e == null ) {
			LogManager.err( "SharedletManager", "Improperly packaged sharedlet.  Missing META-INF/MANIFEST.MF" );
			return new Vector();
		}

		InputStreamReader ir = null;
		LineNumberReader lr = null;
		try {
			ir = new InputStreamReader( f.getInputStream( e ));
			lr = new LineNumberReader( ir );
		} catch( IOException ex ) {
			LogManager.err( "SharedletManager", "Unable to read sharedlet list for jar file", ex );
			return new Vector();
		}
		String line = null;
		Vector sharedletList = new Vector();
		try {
			String currentName = null; // Holds the most recent "Name:" clause
			// A "Name:" line sets the entry name for the "sharedlet:" lines that follow it. Only
			// entries whose sharedlet line contains "true" after its first character are listed.
			while(( line = lr.readLine()) != null ) {
				if( line.startsWith( "Name:" )) {
					// Both ':' and ' ' act as delimiters, so a name containing a space is cut at
					// the first space.
					StringTokenizer st = new StringTokenizer( line, ": " );
					st.nextElement();
	
					if( st.hasMoreElements()) {
						currentName = (String) st.nextElement();
					} else {
						LogManager.err( "SharedletManager", "Illegal Manifest entry. Empty Name field" );
						continue;
					}
				}  else {

					// See if this line tells us information about the sharedlet, and get all lower-case to make manageable
					line = line.toLowerCase();
					if( line.startsWith( "sharedlet:" )) {
						if( currentName == null ) {
							LogManager.err( "SharedletManager", "Illegal Manifest entry. Sharedlet definition before Name" );
							continue;
						}
		
						// Here we might check a sharedlet version if we require
						if( line.indexOf( "true" ) > 0 ) {
							LogManager.log( "SharedletManager", "Found sharedlet " + currentName );
							sharedletList.addElement( currentName );
						}	
					}
				}
			}	
			ir.close();
		} catch( IOException ex ) {
			LogManager.err( "SharedletManager", "Unable to read sharedlet list from MANIFEST.MF", ex );
		}
		return sharedletList;
	}

	private void loadSharedlet( ZipFile f, String infoName ) {
		// Strip the ".class" suffix to get the info class name
		int dotIndex = infoName.indexOf( ".class" );
		// A name must contain ".class" after at least one character. The last six characters are
		// then dropped, which assumes ".class" is the suffix.
		if( dotIndex <= 0 ) {
			LogManager.err( "SharedletManager", "Illegally named sharedlet '" + infoName + "'" );
			return;
		}
		infoName = infoName.substring( 0, infoName.length() - 6 );
		
		SharedletInfo sharedletInfo = (SharedletInfo) instantiateClass( infoName );
		if( sharedletInfo == null ) {
			return;
		}

		LogManager.log( "SharedletManager", "Loaded sharedlet " + sharedletInfo.getMIMEType() +
						":v" + sharedletInfo.getVersion() + 
				" - " + sharedletInfo.getDescription());
		// The first info loaded for a MIME type wins, and later duplicates are only logged.
		if( m_sharedletTypes.contains( sharedletInfo.getMIMEType())) {
			LogManager.err( "SharedletManager", "Duplicate sharedlet file found of the type " + sharedletInfo.getMIMEType() );
		} else {
			m_sharedletTypes.addElement( sharedletInfo.getMIMEType() );
			
			// The MIME map must be filled before newInstance, which looks the info up by type.
			m_MIME2info.put( sharedletInfo.getMIMEType(), sharedletInfo );

			// Here we need to create an instance and store it
			Sharedlet s = newInstance( sharedletInfo.getMIMEType() );

			// Store the given mapping between the info and the sharedlet
			m_info2inst.put( sharedletInfo, s );
		}
	}

	/**
	 * Searches interfaces first, then the superclass, in depth. It returns the simple name of the
	 * class or interface that directly lists SharedletService, or null if none does.
	 */
	private String findBaseServiceInterface( Class c ) {
		Class[] interfaces = c.getInterfaces();
		Class[] checkClasses = new Class[interfaces.length + 1 ];
		System.arraycopy( interfaces, 0, checkClasses, 0, interfaces.length );
		checkClasses[ checkClasses.length -1 ] = c.getSuperclass();
		String name = null;
		for( int i = 0; i < checkClasses.length; i++ ) {
			// The superclass entry is null for interfaces and Object
			if( checkClasses[i] == null ) {
				continue;
			}
			// Compared by name rather than by Class, so a SharedletService loaded by a different
			// class loader still matches.
			if( checkClasses[i].getName().equals("com.zenvotro.sharedlet.SharedletService")) {
				return StringUtil.lastSubstring(c.getName(),'.');
			} else {
				name = findBaseServiceInterface( checkClasses[i] );
				if( name != null ) {
					break;
				}
			}
		}
		return name;
	}
}
