package unnamed;

public interface Lookup {
   GameLifecycle lookup(byte b);
}
