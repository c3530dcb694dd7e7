package GarleLin.Chat;

/**
 * Marks the native chat entry point (Chat).
 */
public interface NativeChat
{
}
