package unnamed;

/**
 * Single-method callback; accept receives one value per call.
 */
public interface ObjectSink {
  void accept(Object value);
}
