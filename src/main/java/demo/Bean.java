/*
 * Declares an empty request-scoped JSF managed bean with no state or methods.
 */
package demo;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.RequestScoped;

@ManagedBean
@RequestScoped
public class Bean {
}
