package com.zenvatra.graphql.compiler.specialpredicates;

import com.zenvatra.graphql.compiler.SpecialPredicate;
import com.zenvatra.models.Selectable;

/**
 * __typename: the parent's type check binds the GraphQL type name to ?subject_so_type, so the
 * field itself adds nothing.
 */
public class BoType implements SpecialPredicate {

    private static final String ALIAS = "so_type";

    /**
     * The alias is fixed, since the builder reads the type name back from ?subject_so_type.
     */
    public static String getAlias(Selectable selectable) {
        return ALIAS;
    }

    @Override
    public boolean useRaw() {
        return false;
    }
}
