package unnamed;

/**
 * A waiting friend request from an introduction: the introduced person and the introducer.
 */
public class FriendRequest
{
  public long introducedId;
  public long introducerId;
}
