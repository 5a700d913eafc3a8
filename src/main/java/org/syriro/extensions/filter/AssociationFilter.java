/*
 * Registry filter that accepts every request it is asked about: each handle method returns true
 * without reading the request context, so a handler registered behind it runs for gets, puts,
 * imports, deletes, child puts and imports, and association adds alike. The stored media type and
 * the inherited invert flag feed only the hash code.
 */
package org.syriro.extensions.filter;

import org.wso2.carbon.registry.core.exceptions.RegistryException;
import org.wso2.carbon.registry.core.jdbc.handlers.RequestContext;
import org.wso2.carbon.registry.core.jdbc.handlers.filters.Filter;

/**
 * Sample registry filter for manage association in the resource when an association is created.
 */
public class AssociationFilter extends Filter {
    private String mediaType;

    public String getMediaType() {
        return mediaType;
    }
                                                    
    public void setMediaType(String mediaType) {
        this.mediaType = mediaType;
    }

    public boolean handleGet(RequestContext requestContext) throws RegistryException {
        return true;
    }

    public boolean handlePut(RequestContext requestContext) throws RegistryException {
        return true;
    }

    public boolean handleImportResource(RequestContext requestContext) throws RegistryException {
        return true;
    }

    public boolean handleDelete(RequestContext requestContext) throws RegistryException {
        return true;
    }

    public boolean handlePutChild(RequestContext requestContext) throws RegistryException {
        return true;
    }

    public boolean handleImportChild(RequestContext requestContext) throws RegistryException {
        return true;
    }

    public AssociationFilter() {
        this(null);
    }

    public AssociationFilter(String mediaType) {
        this.mediaType = mediaType;
    }

    public boolean handleAddAssociation(RequestContext requestContext) throws RegistryException {
        return true;
    }

    /**
     * The hash is that of a string joining the class name, media type and inherited invert flag
     * with bars; for example, media type null and invert false give
     * "org.syriro.extensions.filter.AssociationFilter|null|false", since StringBuffer appends a
     * null String as "null".
     */
    @Override
    public int hashCode() {
        return getEqualsComparator().hashCode();
    }

    private String getEqualsComparator() {
        StringBuffer temp = new StringBuffer();
        temp.append(this.getClass().getName());
        temp.append("|");
        temp.append(mediaType);
        temp.append("|");
        temp.append(invert);
        return temp.toString();
    }

}
