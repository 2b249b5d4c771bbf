package ln.ui_visual.util;

public class VisualToUINodeFacade {
}
