package in.dradanor.binarysignalplugin;

/**
 * Shared by the plugin and its push services.
 */
public interface BinarySignalConstants {
}
