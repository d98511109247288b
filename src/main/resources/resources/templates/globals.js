var globals = {
  product: "${product}",
  version: "${version}",
  revision: "${revision}",
  locale: "${locale}",
  config: ${config},
  state: ${state},
  bundle: ${bundle()},
  standardReportScript: ${standardReportScript}
};
