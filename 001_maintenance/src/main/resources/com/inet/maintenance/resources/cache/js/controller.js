/* Maintenance module: the caches section. */
var maintenanceCache = {

    root: null,
    timer: null,

    /** The scripts of additional templates by template name, each with an init( element ) function. */
    templates: {},

    /**
     * Starts the section.
     * @param root the element that holds the page
     */
    init: function( root ) {
        maintenanceCache.root = root;
        root.querySelector( "#cache-entries" ).textContent = "";
        maintenanceCache.refresh();
    },

    /** Stops the polling when another section opens. */
    leave: function() {
        clearTimeout( maintenanceCache.timer );
        maintenanceCache.root = null;
    },

    /**
     * Shows a message or an Error.
     * @param message the text or Error
     */
    message: function( message ) {
        if( maintenanceCache.root ) {
            maintenance.show( maintenanceCache.root.querySelector( "#cache-message" ), message );
        }
    },

    /** Reads the cache entries, shows them and polls while one of them needs it. */
    refresh: function() {
        var self = maintenanceCache;
        clearTimeout( self.timer );
        maintenance.call( "maintenance_cache_getentries" ).then( function( data ) {
            if( !self.root ) {
                return;
            }
            var entries = data.cacheEntries || [];
            entries.forEach( self.showEntry );
            if( entries.some( function( entry ) {
                return entry.needsPolling;
            } ) ) {
                self.timer = setTimeout( self.refresh, 1000 );
            }
        } ).catch( self.message );
    },

    /**
     * Shows one cache entry; the panel and its additional template are made on the first call.
     * @param entry the cache entry
     * @param index the position of the entry
     */
    showEntry: function( entry, index ) {
        var el = maintenance.el;
        var list = maintenanceCache.root.querySelector( "#cache-entries" );
        var panel = list.children[index];
        if( !panel ) {
            panel = el( "section", { className: "maintenance-panel" }, [
                el( "h2", { textContent: entry.title || "" } ),
                el( "p", { textContent: entry.description || "" } ),
                el( "div", { className: "cache-state" } ),
                el( "div", { className: "cache-template" } )
            ] );
            list.appendChild( panel );
            if( entry.additionalTemplate ) {
                var target = panel.querySelector( ".cache-template" );
                maintenance.loadHtml( "/" + entry.additionalTemplate + ".html" ).then( function( html ) {
                    target.innerHTML = html;
                    maintenance.translate( target );
                    var script = maintenanceCache.templates[entry.additionalTemplate];
                    if( script ) {
                        script.init( target );
                    }
                } ).catch( maintenanceCache.message );
            }
        }
        var state = panel.querySelector( ".cache-state" );
        state.textContent = "";
        state.appendChild( el( "div", { textContent: entry.detailsMessage || "" } ) );
        if( entry.detailsLink ) {
            state.appendChild( el( "a", { href: entry.detailsLink, target: "_blank", textContent: entry.detailsLink } ) );
        }
        if( entry.needsPolling && entry.progress >= 0 ) {
            state.appendChild( el( "progress", { max: 100, value: entry.progress } ) );
        }
        var action = entry.cacheAction;
        if( action ) {
            state.appendChild( el( "div", { className: "maintenance-buttons" }, [
                el( "button", { type: "button", textContent: action.title || action.id, disabled: !action.enabled, onclick: function() {
                    maintenanceCache.execute( action.id );
                } } )
            ] ) );
        }
    },

    /**
     * Runs a cache action.
     * @param id the action id
     */
    execute: function( id ) {
        maintenance.call( "maintenance_cache_executeaction", { id: id } ).then( function( data ) {
            maintenanceCache.message( data && data.resultMessage );
            maintenanceCache.refresh();
        } ).catch( maintenanceCache.message );
    }
};
maintenance.register( "cache", maintenanceCache );

/* The additional template of the index search engine cache: download the dump of one index. */
var maintenanceIndexSearchCache = {

    /**
     * Fills the list of indexes.
     * @param element the element that holds the template
     */
    init: function( element ) {
        var select = element.querySelector( "select" );
        var link = element.querySelector( "#indexsearchengine-download" );
        var update = function() {
            link.href = maintenance.link( "maintenance_cache_downloadindexdump", { name: select.value } );
            link.hidden = !select.value;
        };
        select.onchange = update;
        maintenance.call( "maintenance_indexsearchcache_getentries" ).then( function( data ) {
            ( data.caches || [] ).forEach( function( name ) {
                select.appendChild( maintenance.el( "option", { value: name, textContent: name } ) );
            } );
            update();
        } ).catch( maintenanceCache.message );
    }
};
maintenanceCache.templates.indexsearchenginecache = maintenanceIndexSearchCache;
