package com.zenvotro.sharedlet;

/**
 * Service for passing tokens between the clients of a meeting; the master creates them.
 */
public interface TokenService extends SharedletService {
  // Mode names, indexed by mode
  public static final String[] s_modeNames = {"master", "slave"};

  /**
   * Tokens are created by the master; this declares PermissionDeniedException.
   */
  public void createToken(String name) throws PermissionDeniedException;
  public Token getToken(String name);
  public boolean isOwned(String tokenName);
  public void requestToken(String name);
  public void releaseToken(String name);
  /**
   * Hands a token to another client, named by dst.
   */
  public void giveToken(String token, String dst);
  public void addTokenListener(TokenListener l);
  public void removeTokenListener(TokenListener l);
}
