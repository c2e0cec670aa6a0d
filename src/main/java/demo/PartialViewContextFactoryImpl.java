/*
 * Wraps the container's partial view context factory so that each partial view context it returns
 * is decorated by PartialViewContextImpl. The wrapped factory still builds the underlying context.
 */
package demo;

import javax.faces.FacesWrapper;
import javax.faces.context.FacesContext;
import javax.faces.context.PartialViewContext;
import javax.faces.context.PartialViewContextFactory;

public class PartialViewContextFactoryImpl extends PartialViewContextFactory
        implements FacesWrapper<PartialViewContextFactory> {
    private PartialViewContextFactory factory;

    public PartialViewContextFactoryImpl(PartialViewContextFactory factory) {
        this.factory = factory;
    }

    @Override
    public PartialViewContextFactory getWrapped() {
        return factory;
    }

    @Override
    public PartialViewContext getPartialViewContext(FacesContext facesContext) {
        // The inner factory creates the context first, so its own setup still runs; only its
        // result is wrapped.
        return new PartialViewContextImpl(factory.getPartialViewContext(facesContext));
    }
}
