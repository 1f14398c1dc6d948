package unnamed;

public interface WorkCallable {
    Object call() throws Exception;
}
