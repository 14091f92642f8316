package unnamed;

/**
 * Single-method mapping from one int index to another.
 */
public interface IndexMapper {
  int mapIndex(int index);
}
