package unnamed;

/**
 * A waiting friend request from an introduction: the introduced person and the introducer.
 */
public class FriendRequest
{
  public long fromId;
  public long toId;
}
