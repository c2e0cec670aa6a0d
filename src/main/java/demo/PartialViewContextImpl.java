/*
 * Decorates a JSF partial view context so that, in the render-response phase, Ajax requests write
 * a fixed partial response instead of rendering components. That response holds a view state
 * update, unless the view is transient, then an extension with an empty data element.
 * processPartial picks the path, processPartialRenderPhase prepares the response and document, and
 * renderState fills in the state. Other phases and methods pass to the wrapped context through the
 * wrapper base class.
 */
package demo;

import java.io.IOException;
import java.util.Collections;

import javax.faces.FacesException;
import javax.faces.application.StateManager;
import javax.faces.context.ExternalContext;
import javax.faces.context.FacesContext;
import javax.faces.context.PartialResponseWriter;
import javax.faces.context.PartialViewContext;
import javax.faces.context.PartialViewContextWrapper;
import javax.faces.event.PhaseId;

public class PartialViewContextImpl extends PartialViewContextWrapper {
    private PartialViewContext partialViewContext;

    public PartialViewContextImpl(PartialViewContext partialViewContext) {
        this.partialViewContext = partialViewContext;
    }

    @Override
    public PartialViewContext getWrapped() {
        return partialViewContext;
    }

    /**
     * Delegates to the wrapped context.
     *
     * @param isPartialRequest
     */
    @Override
    public void setPartialRequest(boolean isPartialRequest) {
        getWrapped().setPartialRequest(isPartialRequest);
    }

    // The render phase writes its own partial response; other phases are delegated.
    @Override
    public void processPartial(PhaseId phaseId) {
        if (phaseId != PhaseId.RENDER_RESPONSE) {
            // Phases such as apply request values or validation keep the wrapped context's usual
            // component processing.
            super.processPartial(phaseId);
        } else {
            // This path writes no component updates, only state and the extension.
            processPartialRenderPhase();
        }
    }

    private void renderState(FacesContext context) throws IOException {
        // A transient view keeps no saved state, so no ViewState update is written.
        if (!context.getViewRoot().isTransient()) {
            PartialViewContext pvc = context.getPartialViewContext();
            PartialResponseWriter writer = pvc.getPartialResponseWriter();

            writer.startUpdate("javax.faces.ViewState");

            StateManager stateManager = context.getApplication().getStateManager();
            // The state string is taken from the application's state manager for the current view.
            String state = stateManager.getViewState(context);

            writer.write(state);

            writer.endUpdate();
        }
    }

    protected void processPartialRenderPhase() {
        // The context comes from the current thread, not from a parameter.
        FacesContext facesContext = FacesContext.getCurrentInstance();
        PartialViewContext pvc = facesContext.getPartialViewContext();

        try {
            PartialResponseWriter writer = pvc.getPartialResponseWriter();
            // Making the partial writer the response writer routes any output in this phase into
            // the partial response.
            facesContext.setResponseWriter(writer);
            ExternalContext exContext = facesContext.getExternalContext();
            exContext.setResponseContentType("text/xml");
            exContext.addResponseHeader("Cache-Control", "no-cache");

            // The document must be started before updates are written and ended after the
            // extension.
            writer.startDocument();

            renderState(facesContext);

            // Write an empty data element in an extension section
            writer.startExtension(Collections.<String,String>emptyMap());

            // No component is attached, so null is passed.
            writer.startElement("data", null);
            writer.endElement("data");

            writer.endExtension();
            writer.endDocument();

        } catch (IOException ex) {
            // processPartial cannot throw checked exceptions, so I/O failures are rethrown
            // unchecked.
            throw new FacesException(ex);
        }
    }
}
