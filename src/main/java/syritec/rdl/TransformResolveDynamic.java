package syritec.rdl;

/**
 * The plugin category of the dynamic resolution pass: ResolveTable asks
 * the Config for plugins of this category, so every Plugin is one.
 */
public interface TransformResolveDynamic {
}
