package com.ixreno.qunchen.aquariumlamp.entity.config;

import java.util.List;

/**
 * Root of a "-ALL" file: every lamp setting of a lamp type, each under its number. The list is
 * null when the file has none.
 */
public class BeanAll {
    private List<AllConfig> list;

    public List<AllConfig> getList() {
        return list;
    }
}
